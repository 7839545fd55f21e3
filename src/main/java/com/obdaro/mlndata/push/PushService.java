package com.obdaro.mlndata.push;

import com.obdaro.mlndata.network.OkNetwork;
import com.obdaro.mlndata.push.data.v2.AppVpd;
import com.google.common.base.Joiner;

import java.util.Collection;

import okhttp3.HttpUrl;
import okhttp3.Response;
import rx.Completable;
import rx.functions.Func1;

/** Keeps the push server's record of this device in step with the device's push state. */
public interface PushService {

    /**
     * Sends the whole push state of the device: whether it takes pushes and the ids of the topic
     * and weather channels it is subscribed to.
     */
    Completable update(boolean pushEnabled, Collection<String> topicIds, Collection<String> weatherChannelIds);

    /** Used without a push token, or for an app whose content belongs to another app: sends nothing. */
    PushService NO_OP = new PushService() {
        // Completes at once without any request.
        @Override
        public Completable update(boolean pushEnabled, Collection<String> topicIds, Collection<String> weatherChannelIds) {
            return Completable.complete();
        }
    };

    /**
     * GET https://{PUSH_DOMAIN}/v2/apps/{appId}/devices/{uuid}?token=&amp;platform=android&amp;appVersion=
     * &amp;device=&amp;osSdkInt=&amp;osRelease=&amp;pushEnabled=true|false&amp;topics=a,b&amp;channels=c,d
     * (ids comma separated, empty when none). Any 2xx answer is success; the body is not read.
     */
    class Impl implements PushService {
        /**
         * Joining an empty collection gives "", so an empty list is still sent as topics= or
         * channels=. A null id makes the join throw.
         */
        private static final Joiner COMMA = Joiner.on(',');

        private final OkNetwork network;
        private final String pushDomain;
        private final String appId;
        private final String token;
        private final String uuid;
        private final AppVpd vpd;

        public Impl(OkNetwork network, String pushDomain, String appId, String token, String uuid, AppVpd vpd) {
            this.network = network;
            this.pushDomain = pushDomain;
            this.appId = appId;
            this.token = token;
            this.uuid = uuid;
            this.vpd = vpd;
        }

        @Override
        public Completable update(boolean pushEnabled, Collection<String> topicIds, Collection<String> weatherChannelIds) {
            // HttpUrl.get throws at once, not as a Completable error, if the domain does not make
            // a valid https url. Path segments are percent-encoded, so a '/' in appId or uuid
            // stays inside its segment.
            HttpUrl url = HttpUrl.get("https://" + pushDomain + "/v2/apps").newBuilder()
                    .addPathSegment(appId)
                    .addPathSegment("devices")
                    .addPathSegment(uuid)
                    .addQueryParameter("token", token)
                    .addQueryParameter("platform", "android")
                    .addQueryParameter("appVersion", vpd.getAppVersion())
                    .addQueryParameter("device", vpd.getDevice())
                    .addQueryParameter("osSdkInt", vpd.getOsSdkInt())
                    .addQueryParameter("osRelease", vpd.getOsRelease())
                    .addQueryParameter("pushEnabled", String.valueOf(pushEnabled))
                    .addQueryParameter("topics", COMMA.join(topicIds))
                    .addQueryParameter("channels", COMMA.join(weatherChannelIds))
                    .build();
            // Nothing is sent until the Completable is subscribed. A non-2xx status arrives as an
            // error.
            return network.getUrl(url.toString())
                    .map(new Func1<Response, Void>() {
                        @Override
                        public Void call(Response response) {
                            // Only the status matters; closing without reading frees the
                            // connection.
                            response.close();
                            // toCompletable drops items, so the null is never seen.
                            return null;
                        }
                    })
                    .toCompletable();
        }
    }
}
