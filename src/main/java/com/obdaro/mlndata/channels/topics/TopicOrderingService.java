/*
 * Resolves the app id and the topic discover host from settings once, in from. Each getTopicOrder
 * call then fetches the order from that host. A missing host or app id turns every call into an
 * error Single, which TopicManagerBuilder answers with the last saved order.
 */
package com.obdaro.mlndata.channels.topics;

import com.obdaro.mlndata.channels.data.ChannelConfigData;
import com.obdaro.mlndata.content.SettingRetriever;
import com.obdaro.mlndata.network.OkNetwork;
import com.obdaro.mlndata.network.util.OkUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import okhttp3.HttpUrl;
import rx.Single;
import rx.functions.Func1;

/** The order in which the app shows its news topics. */
public interface TopicOrderingService {
    /** Topic channel ids, first shown first. */
    Single<List<String>> getTopicOrder();

    /**
     * GET https://{CHANNEL_CONFIG["topic"].discoverHost}/v1/topics/{appId}/order, answering a JSON
     * array of topic channel ids. Without a "topic" entry the order is an error, so the content's
     * order is kept.
     */
    class Impl implements TopicOrderingService {
        private final OkNetwork network;
        private final String host;
        private final String appId;

        Impl(OkNetwork network, String host, String appId) {
            this.network = network;
            this.host = host;
            this.appId = appId;
        }

        public static TopicOrderingService from(OkNetwork network, SettingRetriever settings) {
            String appId = settings.getSettingForKey("id").orNull();
            String channelConfig = settings.getSettingForKey("CHANNEL_CONFIG").orNull();
            // Gson throws on a malformed CHANNEL_CONFIG, so from itself fails instead of returning
            // an Impl without a host.
            Map<String, ChannelConfigData> configs = channelConfig == null ? null
                    : OkUtil.gson().<Map<String, ChannelConfigData>>fromJson(channelConfig, ChannelConfigData.MAP_TYPE);
            ChannelConfigData topicConfig = configs == null ? null : configs.get("topic");
            String host = topicConfig == null ? null : topicConfig.getDiscoverHost();
            return new Impl(network, host, appId);
        }

        @Override
        public Single<List<String>> getTopicOrder() {
            // The check runs on each call rather than in the constructor, so the problem reaches
            // the subscriber as a Single error.
            if (host == null || appId == null) {
                return Single.error(new IllegalStateException("No topic ordering host for app"));
            }
            // addPathSegment percent-encodes the app id, so an id containing "/" stays one path
            // segment.
            HttpUrl url = HttpUrl.get("https://" + host + "/v1/topics").newBuilder()
                    .addPathSegment(appId)
                    .addPathSegment("order")
                    .build();
            // toSingle errors unless the response Observable emits exactly one item, so an empty
            // response also becomes an error.
            return network.getUrl(url.toString())
                    .compose(OkUtil.responseAsType(String[].class))
                    .map(new Func1<String[], List<String>>() {
                        @Override
                        public List<String> call(String[] ids) {
                            // Arrays.asList gives a fixed-size list backed by the parsed array, so
                            // callers cannot add or remove ids.
                            return Arrays.asList(ids);
                        }
                    })
                    .toSingle();
        }
    }
}
