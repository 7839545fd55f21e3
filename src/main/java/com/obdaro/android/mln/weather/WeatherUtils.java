package com.obdaro.android.mln.weather;

import androidx.annotation.Nullable;

import com.obdaro.android.data.weather.CurrentWeatherState;
import com.obdaro.android.ui.application.AppStateManager;
import com.obdaro.mlndata.channels.ChannelManager;
import com.obdaro.mlndata.channels.ChannelSubscription;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.google.common.base.Optional;
import com.google.common.base.Strings;

/** Weather helpers shared by the screens that show the current weather channel. */
public final class WeatherUtils {

    private WeatherUtils() {
    }

    /**
     * The channel the app shows: the one the user picked, as the manager keeps it; without a pick,
     * the one found for the device's location, else the app's default. Null when the user's pick is
     * not kept by the manager.
     */
    @Nullable
    public static WeatherContentChannel resolveWeatherContentChannel(CurrentWeatherState state,
                                                                     ChannelManager<WeatherContentChannel> manager) {
        // A user pick overrides location. When the manager has no subscription for it, the result
        // is null, never the location or default channel.
        final Optional<String> userChannelId = state.getUserActivatedChannelId();
        if (userChannelId.isPresent()) {
            final ChannelSubscription<WeatherContentChannel> subscription = manager.getSubscription(userChannelId.get());
            return subscription == null ? null : subscription.getChannel();
        }
        // The default is used only when no location channel is resolved. Guava's or() needs that
        // default to be non-null.
        return state.getResolvedLocationChannel().or(state.getDefaultChannel());
    }

    /**
     * The address that the app's settings give under the key (the radar's image servers), else the
     * fixed address that the code had.
     */
    public static String getSettingAddress(String key, String fixedAddress) {
        // orNull turns a missing key into null. Both missing and empty fall back to fixedAddress.
        final String address = AppStateManager.INSTANCE.getAppData().getSettings().getSettingForKey(key).orNull();
        return Strings.isNullOrEmpty(address) ? fixedAddress : address;
    }
}
