package com.obdaro.android.data.settings.model

/** The unit weather temperatures are shown in. */
enum class WeatherUnitType {
    /**
     * CurrentWeatherState keeps the unit as WeatherService.Units, not as this type.
     */
    CELSIUS,
    FAHRENHEIT,
}
