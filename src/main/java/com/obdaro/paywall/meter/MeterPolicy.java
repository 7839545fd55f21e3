package com.obdaro.paywall.meter;

import org.threeten.bp.Duration;

/**
 * The meter's rule: at most limit free items within each period.
 */
public class MeterPolicy {
    private final int mLimit;
    private final Duration mPeriod;

    /**
     * Not checked here; PaywallService.parse ensures limit >= 0 and a period of at least one day.
     */
    public MeterPolicy(final int limit, final Duration period) {
        mLimit = limit;
        mPeriod = period;
    }

    public int getLimit() {
        return mLimit;
    }

    public Duration getPeriod() {
        return mPeriod;
    }
}
