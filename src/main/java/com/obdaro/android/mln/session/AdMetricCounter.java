package com.obdaro.android.mln.session;

/**
 * Counts of the ads shown during a session.
 */
public interface AdMetricCounter {

    int getBannerAdRotations();
}
