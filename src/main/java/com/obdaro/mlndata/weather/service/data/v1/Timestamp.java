package com.obdaro.mlndata.weather.service.data.v1;

/** A point in time, in seconds since the epoch. */
public class Timestamp {
    private Long epoch;

    public Long getEpoch() {
        return epoch;
    }
}
