package com.obdaro.paywall.meter;

/**
 * How many items the meter has counted in the current period, out of its limit.
 */
public class MeterStatus {
    private final int mViewed;
    private final int mLimit;

    public MeterStatus(final int viewed, final int limit) {
        mViewed = viewed;
        mLimit = limit;
    }

    @Override
    public String toString() {
        // Prints as viewed/limit, for example 3/10, in the paywall's log lines.
        return mViewed + "/" + mLimit;
    }
}
