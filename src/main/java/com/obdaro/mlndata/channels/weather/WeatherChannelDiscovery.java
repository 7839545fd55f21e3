package com.obdaro.mlndata.channels.weather;

import com.obdaro.mlndata.channels.lookups.ChannelGeoLookup;
import com.obdaro.mlndata.channels.lookups.ChannelIdLookup;
import com.obdaro.mlndata.channels.lookups.ChannelNameLookup;
import com.obdaro.mlndata.network.OkNetwork;
import com.obdaro.mlndata.network.util.OkUtil;

import java.util.concurrent.Callable;

import okhttp3.HttpUrl;
import rx.Observable;
import rx.functions.Func1;

/**
 * Finds weather channels through the hosts of the "wx" entry of CHANNEL_CONFIG:
 * <ul>
 *   <li>GET https://{discoverHost}/v1/wx/channels/geo?lat={lat}&amp;lon={lon}: a JSON array of channels, nearest first;</li>
 *   <li>GET https://{discoverHost}/v1/wx/channels/search?q={name}: a JSON array of channels;</li>
 *   <li>GET https://{idLookupHost}/v1/wx/channels/{id}: one channel.</li>
 * </ul>
 * The app's default channels come with its settings (DEFAULT_CHANNELS) and are read without a lookup.
 */
public class WeatherChannelDiscovery implements ChannelGeoLookup<WeatherContentChannel>,
        ChannelNameLookup<WeatherContentChannel>, ChannelIdLookup<WeatherContentChannel> {

    /**
     * A null array, which Gson gives for empty input or the JSON text null, becomes an empty
     * stream instead of failing inside Observable.from.
     */
    private static final Func1<WeatherContentChannel[], Observable<WeatherContentChannel>> FROM_ARRAY =
            new Func1<WeatherContentChannel[], Observable<WeatherContentChannel>>() {
                @Override
                public Observable<WeatherContentChannel> call(WeatherContentChannel[] channels) {
                    return channels == null ? Observable.<WeatherContentChannel>empty() : Observable.from(channels);
                }
            };

    private final OkNetwork network;
    private final String discoverHost;
    private final String idLookupHost;

    /**
     * The hosts are only used when a lookup is built. A malformed host makes HttpUrl.get throw
     * IllegalArgumentException at that point, not here.
     */
    public WeatherChannelDiscovery(OkNetwork network, String discoverHost, String idLookupHost) {
        this.network = network;
        this.discoverHost = discoverHost;
        this.idLookupHost = idLookupHost;
    }

    /**
     * The channels of the DEFAULT_CHANNELS setting, a JSON array of channels in the same form as the
     * lookups answer, in their order.
     */
    public Observable<WeatherContentChannel> extractChannelsFromDefaultsJson(final String defaultsJson) {
        // fromCallable delays parsing until subscription, so malformed JSON reaches the subscriber
        // as onError. concatMap keeps the array's order.
        return Observable.fromCallable(new Callable<WeatherContentChannel[]>() {
            @Override
            public WeatherContentChannel[] call() {
                return OkUtil.gson().fromJson(defaultsJson, WeatherContentChannel[].class);
            }
        }).concatMap(FROM_ARRAY);
    }

    @Override
    public Observable<WeatherContentChannel> lookupChannelByGeo(double latitude, double longitude) {
        // String.valueOf writes doubles such as 40.7128 and -74.006 as given. Values below 0.001
        // in size come out in E notation, for example 1.0E-4.
        HttpUrl url = HttpUrl.get("https://" + discoverHost + "/v1/wx/channels/geo").newBuilder()
                .addQueryParameter("lat", String.valueOf(latitude))
                .addQueryParameter("lon", String.valueOf(longitude))
                .build();
        // concatMap emits the channels one by one in the server's nearest-first order.
        return network.getUrl(url.toString())
                .compose(OkUtil.responseAsType(WeatherContentChannel[].class))
                .concatMap(FROM_ARRAY);
    }

    @Override
    public Observable<WeatherContentChannel> lookupChannelByName(String name) {
        // The name is query-encoded, so spaces and "&" stay inside q.
        HttpUrl url = HttpUrl.get("https://" + discoverHost + "/v1/wx/channels/search").newBuilder()
                .addQueryParameter("q", name)
                .build();
        return network.getUrl(url.toString())
                .compose(OkUtil.responseAsType(WeatherContentChannel[].class))
                .concatMap(FROM_ARRAY);
    }

    @Override
    public Observable<WeatherContentChannel> lookupChannelById(String channelId) {
        // This uses idLookupHost, not discoverHost. The id is one encoded path segment, so a "/"
        // in it cannot change the path.
        HttpUrl url = HttpUrl.get("https://" + idLookupHost + "/v1/wx/channels").newBuilder()
                .addPathSegment(channelId)
                .build();
        // The answer is a single channel object rather than an array, so FROM_ARRAY is not
        // applied.
        return network.getUrl(url.toString())
                .compose(OkUtil.responseAsType(WeatherContentChannel.class));
    }
}
