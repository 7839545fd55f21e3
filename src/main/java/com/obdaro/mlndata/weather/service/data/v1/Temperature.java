package com.obdaro.mlndata.weather.service.data.v1;

import com.obdaro.mlndata.weather.service.WeatherService;

/** A temperature in both units. */
public class Temperature {
    /**
     * Boxed so that a missing value is null rather than 0.0.
     */
    private Double fahrenheitTemp;
    private Double celsiusTemp;

    public Double getFahrenheitTemp() {
        return fahrenheitTemp;
    }

    public Double getCelsiusTemp() {
        return celsiusTemp;
    }

    /** The temperature in the given unit: Fahrenheit for IMPERIAL, Celsius for METRIC. */
    public Double tempForUnit(WeatherService.Units units) {
        // Any value but METRIC, null included, gives Fahrenheit; the result is null when that unit
        // is missing.
        return units == WeatherService.Units.METRIC ? celsiusTemp : fahrenheitTemp;
    }
}
