package com.obdaro.android.mln.session.events.internal;

import com.obdaro.android.mln.session.events.Event;
import org.threeten.bp.Instant;

/**
 * A banner ad slot rotated to a new ad from an ad network.
 */
public class BannerAdRotationEvent extends Event {
    private final String mNetworkName;
    private final boolean mFilled;

    public BannerAdRotationEvent(final Instant timestamp, final String networkName, final boolean filled) {
        super(timestamp);
        mNetworkName = networkName;
        mFilled = filled;
    }

    @Override
    protected String describe() {
        return "networkName=" + mNetworkName + ", " + "filled=" + mFilled;
    }
}
