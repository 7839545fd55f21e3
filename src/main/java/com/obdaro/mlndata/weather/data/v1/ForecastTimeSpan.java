package com.obdaro.mlndata.weather.data.v1;

import com.obdaro.mlndata.weather.service.data.v1.Conditions;
import com.obdaro.mlndata.weather.service.data.v1.Temperature;
import com.obdaro.mlndata.weather.service.data.v1.Timestamp;

import org.jetbrains.annotations.Nullable;

/**
 * The forecast of one day: {"timestamp": {"epoch": 1700000000, "timestampInLocalTimezone":
 * "2026-12-12T00:00:00-06:00"}, "highTemperature": {...}, "lowTemperature": {...},
 * "conditions": {"label": "...", "icon": {"url": "..."}}}; either temperature may be missing.
 */
public class ForecastTimeSpan {
    private Timestamp timestamp;
    /**
     * Gson leaves any missing field null. Timestamp and conditions are not marked, but they are
     * null too when absent.
     */
    @Nullable
    private Temperature highTemperature;
    @Nullable
    private Temperature lowTemperature;
    private Conditions conditions;

    public Timestamp getTimestamp() {
        return timestamp;
    }

    @Nullable
    public Temperature getHighTemperature() {
        return highTemperature;
    }

    @Nullable
    public Temperature getLowTemperature() {
        return lowTemperature;
    }

    public Conditions getConditions() {
        return conditions;
    }
}
