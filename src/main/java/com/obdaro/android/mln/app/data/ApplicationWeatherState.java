/*
 * Keeps the weather channel state for one run of the app. The default channel and the located
 * channel live only in fields. The user's picked channel id and the temperature unit are stored in
 * SharedPreferences, and every write goes through apply(). Activating the located channel just
 * deletes the stored id, so getUserActivatedChannelId reports absent again.
 */
package com.obdaro.android.mln.app.data;

import android.content.SharedPreferences;

import com.obdaro.android.data.weather.CurrentWeatherState;
import com.obdaro.android.mln.application.Persistence;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.obdaro.mlndata.weather.service.WeatherService;
import com.google.common.base.Optional;

/**
 * The app's weather state, built while the app loads: the default channel of the settings and the
 * channel found for the detected location are held for the run; the user's pick and the
 * temperature unit are kept in the preferences.
 */
public class ApplicationWeatherState implements CurrentWeatherState {
    /**
     * The key is the class's simple name plus a suffix,
     * "ApplicationWeatherState.USER_ACTIVATED_CHANNEL_ID", so it cannot collide with other
     * settings in the same preferences.
     */
    private static final String USER_ACTIVATED_CHANNEL_ID = ApplicationWeatherState.class.getSimpleName() + ".USER_ACTIVATED_CHANNEL_ID";

    private final SharedPreferences prefs;
    private final WeatherContentChannel defaultChannel;
    /**
     * Not final because setResolvedLocationChannel replaces it; it is held in memory only and is
     * gone with this instance.
     */
    private Optional<WeatherContentChannel> resolvedLocationChannel;

    public ApplicationWeatherState(SharedPreferences prefs, Optional<WeatherContentChannel> detectedChannel,
                                   WeatherContentChannel defaultChannel) {
        this.prefs = prefs;
        this.resolvedLocationChannel = detectedChannel;
        this.defaultChannel = defaultChannel;
    }

    @Override
    public Optional<String> getUserActivatedChannelId() {
        // The null default turns a missing key into Optional.absent(), both before any pick and
        // after activateResolvedLocationChannel.
        return Optional.fromNullable(prefs.getString(USER_ACTIVATED_CHANNEL_ID, null));
    }

    @Override
    public void activateResolvedLocationChannel() {
        // Removing the key, rather than storing a marker value, is what makes the stored pick read
        // as absent.
        prefs.edit().remove(USER_ACTIVATED_CHANNEL_ID).apply();
    }

    @Override
    public void setChannelToActive(WeatherContentChannel channel) {
        prefs.edit().putString(USER_ACTIVATED_CHANNEL_ID, channel.getChannelId()).apply();
    }

    @Override
    public WeatherContentChannel getDefaultChannel() {
        return defaultChannel;
    }

    @Override
    public Optional<WeatherContentChannel> getResolvedLocationChannel() {
        return resolvedLocationChannel;
    }

    @Override
    public void setResolvedLocationChannel(WeatherContentChannel channel) {
        // Guava's Optional.of throws NullPointerException for a null channel, so a null here fails
        // at once rather than being stored.
        resolvedLocationChannel = Optional.of(channel);
    }

    /** Fahrenheit until the user picks another unit. */
    @Override
    public WeatherService.Units getTemperatureUnit() {
        String units = prefs.getString(Persistence.SETTING_WEATHER_UNITS, null);
        // Only the exact string "METRIC" selects metric; null, "IMPERIAL" or any unknown text all
        // fall to IMPERIAL.
        return WeatherService.Units.METRIC.name().equals(units) ? WeatherService.Units.METRIC : WeatherService.Units.IMPERIAL;
    }

    @Override
    public void setTemperatureUnit(WeatherService.Units units) {
        // Stores the enum's name(), the same form getTemperatureUnit compares against.
        prefs.edit().putString(Persistence.SETTING_WEATHER_UNITS, units.name()).apply();
    }
}
