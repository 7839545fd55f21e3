package com.obdaro.android.data.weather;

import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.obdaro.mlndata.weather.service.WeatherService;
import com.google.common.base.Optional;

/**
 * Which weather channel the app shows: the one the user picked, else the one found for the
 * device's location, else the app's default; and the temperature unit.
 */
public interface CurrentWeatherState {
    /** The channel the user picked, absent while the located (or default) channel is used. */
    Optional<String> getUserActivatedChannelId();

    /** Drops the user's pick, so the located (or default) channel is shown. */
    void activateResolvedLocationChannel();

    void setChannelToActive(WeatherContentChannel channel);

    /**
     * Not Optional, unlike the other channels, because it is the last fallback.
     */
    WeatherContentChannel getDefaultChannel();

    Optional<WeatherContentChannel> getResolvedLocationChannel();

    void setResolvedLocationChannel(WeatherContentChannel channel);

    WeatherService.Units getTemperatureUnit();

    /**
     * The unit is held as WeatherService.Units, not as WeatherUnitType.
     */
    void setTemperatureUnit(WeatherService.Units units);
}
