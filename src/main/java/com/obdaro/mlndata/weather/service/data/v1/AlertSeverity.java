package com.obdaro.mlndata.weather.service.data.v1;

/** How severe a weather alert is, least severe first. */
public enum AlertSeverity {
    /**
     * Declaration order is the severity order that Alerts compares by, so a new level must go in
     * its place.
     */
    UNKNOWN,
    MINOR,
    MODERATE,
    SEVERE,
    EXTREME
}
