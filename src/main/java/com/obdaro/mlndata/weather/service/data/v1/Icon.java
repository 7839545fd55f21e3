package com.obdaro.mlndata.weather.service.data.v1;

/** The image of a weather condition. */
public class Icon {
    /**
     * The url as the service sends it; null when missing.
     */
    private String url;

    public String getUrl() {
        return url;
    }
}
