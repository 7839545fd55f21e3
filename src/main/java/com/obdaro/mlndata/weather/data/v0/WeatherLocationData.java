package com.obdaro.mlndata.weather.data.v0;

import com.obdaro.mlndata.weather.service.data.v1.Alert;

import java.util.Collections;
import java.util.List;

/**
 * The weather service's answer for a map point: the place's name and its weather alerts,
 * {"name": "...", "alerts": [{"title": ..., "severity": ..., "expires": {...}}]}.
 */
public class WeatherLocationData {
    private String name;
    private List<Alert> alerts;

    public String getName() {
        return name;
    }

    public List<Alert> getAlerts() {
        // Gson leaves a missing "alerts" field null; callers get an empty list instead. The name
        // stays null when missing.
        return alerts == null ? Collections.<Alert>emptyList() : alerts;
    }
}
