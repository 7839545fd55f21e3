package com.obdaro.mlndata.weather.service.data.v1;

/** A temperature in both units. */
public class Temperature {
    private Double fahrenheitTemp;
    private Double celsiusTemp;

    public Double getFahrenheitTemp() {
        return fahrenheitTemp;
    }

    public Double getCelsiusTemp() {
        return celsiusTemp;
    }
}
