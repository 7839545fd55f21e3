/*
 * Keeps one weather channel and moves the map of a weakly held view to that channel's coordinates.
 * The channel is chosen either from the current weather state or, by id, from a subscription the
 * channel manager already tracks. attachView must come before loadRadar for anything to be shown.
 * update re-resolves the channel from fresh state and reloads the radar only when the channel id
 * changes.
 */
package com.obdaro.android.mln.app.presenter;

import android.net.Uri;

import com.obdaro.android.data.weather.CurrentWeatherState;
import com.obdaro.android.mln.weather.WeatherUtils;
import com.obdaro.mlndata.channels.ChannelManager;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Set;

public class WeatherRadarPresenter {

    private String mAppId;

    private final ChannelManager<WeatherContentChannel> mChannelManager;

    /**
     * Held weakly so the presenter never keeps a view alive; it starts empty, so a loadRadar call
     * before attachView reaches no view.
     */
    private WeakReference<View> wWeatherView = new WeakReference<>(null);

    private WeatherContentChannel mChannel;

    /**
     * Resolves the channel from the current weather state; the result may be null, which makes
     * loadRadar show an error until update supplies a channel.
     */
    public WeatherRadarPresenter(CurrentWeatherState weatherState, String appId, ChannelManager<WeatherContentChannel> channelManager){
        mAppId = appId;
        mChannelManager = channelManager;

        mChannel = WeatherUtils.resolveWeatherContentChannel(weatherState, mChannelManager);
    }

    /**
     * Takes a channel id instead of state. checkNotNull throws NullPointerException for a null id,
     * and checkState throws IllegalStateException when the manager isn't tracking the id, so a bad
     * request fails here rather than through loadRadar's error message.
     */
    public WeatherRadarPresenter(String requestedChannel, String appId, ChannelManager<WeatherContentChannel> mChannelManager){
        Preconditions.checkNotNull(requestedChannel, "Cannot start radar for null channel");
        Preconditions.checkState(mChannelManager.isTrackingChannel(requestedChannel), "Cannot create radar for non cached channel, use active constructor");

        mAppId = appId;
        this.mChannelManager = mChannelManager;

        mChannel = mChannelManager.getSubscription(requestedChannel).getChannel();

    }

    public void attachView(View view) {
        Preconditions.checkNotNull(view, "Attempted to create presenter for null activity");
        wWeatherView = new WeakReference<>(view);
    }

    public void detachView() {
        // Swaps in an empty reference rather than null, so the get() call in loadRadar stays valid
        // after detaching.
        wWeatherView = new WeakReference<>(null);
    }

    /**
     * Centres the attached view on the channel, or shows an error there when no channel resolved.
     */
    public void loadRadar() {
        View view = wWeatherView.get();
        if (mChannel == null) {
            if (view != null) {
                view.showError("No weather location to show on the radar");
            }
            return;
        }
        Double wxLat = mChannel.getLatitude();
        Double wxLng = mChannel.getLongitude();

        if (view != null) {
            view.setMapLocation(wxLat, wxLng);
        }
    }

    public void update(CurrentWeatherState weatherState) {
        WeatherContentChannel newChannel =
                WeatherUtils.resolveWeatherContentChannel(weatherState, mChannelManager);

        // Reloads only on a real change. If the current channel id is "a" and the state resolves
        // "a" again, nothing happens, and a null result never clears a channel already held.
        if (newChannel != null && (mChannel == null || !mChannel.getChannelId().equals(newChannel.getChannelId()))) {
            mChannel = newChannel;
            loadRadar();
        }
    }

    private Map<String, String> getParameterMap(Uri uri) {
        Set<String> parameterNames = uri.getQueryParameterNames();
        ImmutableMap.Builder<String, String> parameterMapBuilder = ImmutableMap.builder();

        for (String parameterName : parameterNames) {
            parameterMapBuilder.put(parameterName, uri.getQueryParameter(parameterName));
        }

        return parameterMapBuilder.build();
    }


    public interface View {

        public void setMapLocation(Double latitude, Double longitude);

        public void showError(String errorMessage);

    }
}
