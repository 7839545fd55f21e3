package com.obdaro.mlndata.weather.service.data.v1;

/**
 * A point in time, in seconds since the epoch, and the same time as an ISO 8601 text with the
 * location's offset (e.g. "2026-12-12T00:00:00-06:00"), where the service sends it.
 */
public class Timestamp {
    /**
     * Boxed so that a missing epoch is null. Seconds, not milliseconds: 1700000000 is about 54
     * years after 1970.
     */
    private Long epoch;
    private String timestampInLocalTimezone;

    public Long getEpoch() {
        return epoch;
    }

    public String getTimestampInLocalTimezone() {
        return timestampInLocalTimezone;
    }
}
