package com.obdaro.android.mln.session.events.generic;

import com.obdaro.android.mln.session.events.Event;

import org.threeten.bp.Instant;

/**
 * A paywall state was reached, such as the meter's limit.
 */
public class PaywallEvent extends Event {

    public enum Status {
        LIMIT,
        /** The reader signed in past the paywall. */
        AUTHORIZED
    }

    private final Status mStatus;

    public PaywallEvent(final Instant timestamp, final Status status) {
        super(timestamp);
        mStatus = status;
    }

    @Override
    protected String describe() {
        return "status=" + mStatus;
    }
}
