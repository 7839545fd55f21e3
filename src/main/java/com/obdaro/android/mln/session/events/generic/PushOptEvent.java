package com.obdaro.android.mln.session.events.generic;

import com.obdaro.android.mln.session.events.Event;
import org.threeten.bp.Instant;

/**
 * The user opted in to or out of push notifications.
 */
public class PushOptEvent extends Event {
    private final int mOptActionType;
    private final int mPushId;

    public PushOptEvent(final Instant timestamp, final int optActionType, final int pushId) {
        super(timestamp);
        mOptActionType = optActionType;
        mPushId = pushId;
    }

    @Override
    protected String describe() {
        return "optActionType=" + mOptActionType + ", " + "pushId=" + mPushId;
    }
}
