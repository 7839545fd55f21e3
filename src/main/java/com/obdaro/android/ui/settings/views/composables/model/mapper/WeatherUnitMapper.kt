/*
 * Converts the weather unit setting between its stored preference string, WeatherUnitType, and
 * option positions 0 and 1. It also turns a unit type into a WeatherService.Units value. Each
 * function checks only for Celsius and treats every other input as Fahrenheit.
 */
package com.obdaro.android.ui.settings.views.composables.model.mapper

import android.content.Context

import com.obdaro.android.data.settings.model.WeatherUnitType
import com.obdaro.android.mln.R
import com.obdaro.mlndata.weather.service.WeatherService

object WeatherUnitMapper {

    private const val kWeatherUnitCelsius = 0
    private const val kWeatherUnitFahrenheit = 1

    /**
     * Any type other than CELSIUS gives position 1.
     */
    fun mapWeatherUnitEnumToPosition(weatherUnitType: WeatherUnitType) =
        if (weatherUnitType == WeatherUnitType.CELSIUS) kWeatherUnitCelsius else kWeatherUnitFahrenheit

    /**
     * Only 0 gives CELSIUS, so -1 or 2 give FAHRENHEIT.
     */
    fun mapWeatherUnitPositionToEnum(position: Int): WeatherUnitType =
        if (position == kWeatherUnitCelsius) {
            WeatherUnitType.CELSIUS
        } else {
            WeatherUnitType.FAHRENHEIT
        }

    fun mapWeatherUnitPositionToPreferenceValue(context: Context, optionPosition: Int) =
        when (optionPosition) {
            kWeatherUnitCelsius -> context.getString(R.string.celsius_value)
            else -> context.getString(R.string.fahrenheit_value)
        }

    /**
     * Any string other than celsius_value gives FAHRENHEIT.
     */
    fun mapWeatherPreferenceToEnum(context: Context, preferenceString: String) =
        when (preferenceString) {
            context.getString(R.string.celsius_value) -> WeatherUnitType.CELSIUS
            else -> WeatherUnitType.FAHRENHEIT
        }

    /**
     * For example, position 0 becomes CELSIUS, which becomes METRIC. Every other type becomes
     * IMPERIAL.
     */
    fun mapWeatherPreferenceValueToTemperatureUnit(weatherValue: WeatherUnitType) =
        when (weatherValue) {
            WeatherUnitType.CELSIUS -> WeatherService.Units.METRIC
            else -> WeatherService.Units.IMPERIAL
        }

}
