package com.obdaro.mlndata.weather.service.data.v1;

/**
 * The current weather of a channel:
 * {"timestamp": {"epoch": 1700000000}, "conditions": {"label": "Sunny", "icon": {"url": "..."}},
 *  "temperature": {"fahrenheitTemp": 71.5, "celsiusTemp": 21.9}}.
 */
public class CurrentCondition {
    /**
     * Each field is null when missing from the answer. Epochs are in seconds.
     */
    private Timestamp timestamp;
    private Conditions conditions;
    private Temperature temperature;

    public Timestamp getTimestamp() {
        return timestamp;
    }

    public Conditions getConditions() {
        return conditions;
    }

    public Temperature getTemperature() {
        return temperature;
    }
}
