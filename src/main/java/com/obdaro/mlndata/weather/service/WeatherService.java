/*
 * Fetches a channel's current conditions, alerts and daily forecast, and the weather at a map
 * point, all from one service base url. Each method builds a url from serviceUrl and appId,
 * requests it through OkNetwork, and decodes the JSON body with OkUtil.responseAsType. The
 * instance holds no other state, so calls can run in any order.
 */
package com.obdaro.mlndata.weather.service;

import com.obdaro.mlndata.network.OkNetwork;
import com.obdaro.mlndata.network.util.OkUtil;
import com.obdaro.mlndata.weather.data.v1.DailyForecastData;
import com.obdaro.mlndata.weather.service.data.v1.Alert;
import com.obdaro.mlndata.weather.service.data.v1.CurrentCondition;

import okhttp3.HttpUrl;
import com.obdaro.mlndata.weather.data.v0.WeatherLocationData;

import rx.Observable;
import rx.functions.Func1;

/**
 * The weather of a weather channel, from the ADVANCED_WEATHER_SERVICE base url:
 * <ul>
 *   <li>GET {serviceUrl}/v1/channels/{channelId}/conditions?appId={appId}: a {@link CurrentCondition};</li>
 *   <li>GET {serviceUrl}/v1/channels/{channelId}/alerts?appId={appId}: a JSON array of {@link Alert};</li>
 *   <li>GET {serviceUrl}/v1/channels/{channelId}/daily?appId={appId}: a {@link DailyForecastData}.</li>
 * </ul>
 */
public class WeatherService {

    /** The unit temperatures are shown in. */
    public enum Units {
        /**
         * getWeatherData sends the constant's name as its units parameter, and
         * Temperature.tempForUnit uses it to pick Fahrenheit or Celsius.
         */
        IMPERIAL,
        METRIC
    }

    private final OkNetwork network;
    private final String appId;
    private final String serviceUrl;

    public WeatherService(OkNetwork network, String appId, String serviceUrl) {
        this.network = network;
        this.appId = appId;
        this.serviceUrl = serviceUrl;
    }

    public Observable<CurrentCondition> getCurrentConditions(String channelId) {
        return network.getUrl(channelUrl(channelId, "conditions"))
                .compose(OkUtil.responseAsType(CurrentCondition.class));
    }

    public Observable<Alert> getAlertsForChannel(String channelId) {
        return network.getUrl(channelUrl(channelId, "alerts"))
                .compose(OkUtil.responseAsType(Alert[].class))
                .concatMap(new Func1<Alert[], Observable<Alert>>() {
                    @Override
                    public Observable<Alert> call(Alert[] alerts) {
                        // A null array, which Gson gives for a JSON null body, yields no alerts.
                        // Otherwise concatMap emits each alert in array order, and an empty array
                        // completes with none.
                        return alerts == null ? Observable.<Alert>empty() : Observable.from(alerts);
                    }
                });
    }

    public Observable<DailyForecastData> getDailyForecast(String channelId) {
        return network.getUrl(channelUrl(channelId, "daily"))
                .compose(OkUtil.responseAsType(DailyForecastData.class));
    }

    /** The weather at a map point: its place and alerts (the radar's severe-weather taps). */
    public Observable<WeatherLocationData> getWeatherData(double latitude, double longitude, Units units) {
        String base = serviceUrl.endsWith("/") ? serviceUrl.substring(0, serviceUrl.length() - 1) : serviceUrl;
        String url = HttpUrl.get(base + "/v1/location").newBuilder()
                .addQueryParameter("lat", Double.toString(latitude))
                .addQueryParameter("lon", Double.toString(longitude))
                .addQueryParameter("units", units.name())
                .addQueryParameter("appId", appId)
                .build()
                .toString();
        return network.getUrl(url).compose(OkUtil.responseAsType(WeatherLocationData.class));
    }

    private String channelUrl(String channelId, String resource) {
        String base = serviceUrl.endsWith("/") ? serviceUrl.substring(0, serviceUrl.length() - 1) : serviceUrl;
        // addPathSegment percent-encodes the id, so "a/b" stays one segment, a%2Fb, instead of
        // adding a path level. For example, id "42" with "daily" gives
        // {base}/v1/channels/42/daily?appId=...
        return HttpUrl.get(base + "/v1/channels").newBuilder()
                .addPathSegment(channelId)
                .addPathSegment(resource)
                .addQueryParameter("appId", appId)
                .build()
                .toString();
    }
}
