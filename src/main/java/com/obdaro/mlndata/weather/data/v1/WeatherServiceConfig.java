package com.obdaro.mlndata.weather.data.v1;

/**
 * The app's weather configuration, the JSON object of the WEATHER_CONFIG_OBJECT setting. The app
 * starts only when the setting holds one; no field of it is read.
 */
public class WeatherServiceConfig {
}
