package com.obdaro.android.mln.session.events.generic;

import com.obdaro.android.mln.session.events.Event;
import org.threeten.bp.Instant;

/**
 * A push topic subscription was switched on or off.
 */
public class PushSubscriptionEvent extends Event {
    private final String mTopic;
    private final Boolean mStatus;

    public PushSubscriptionEvent(final Instant timestamp, final String topic, final Boolean status) {
        super(timestamp);
        mTopic = topic;
        mStatus = status;
    }

    @Override
    protected String describe() {
        return "topic=" + mTopic + ", " + "status=" + mStatus;
    }
}
