package com.obdaro.mlndata.weather.service.data.v1;

/** A described weather condition, e.g. "Partly Cloudy", with its icon. */
public class Conditions {
    /**
     * Either field is null when the JSON leaves it out.
     */
    private String label;
    private Icon icon;

    public String getLabel() {
        return label;
    }

    public Icon getIcon() {
        return icon;
    }
}
