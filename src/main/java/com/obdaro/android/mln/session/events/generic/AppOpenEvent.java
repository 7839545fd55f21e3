package com.obdaro.android.mln.session.events.generic;

import com.obdaro.android.mln.session.events.Event;

import org.threeten.bp.Instant;

/**
 * The app was opened, either from the launcher or from a push notification (with the push's id).
 */
public class AppOpenEvent extends Event {
    private final boolean mFromPush;
    private final String mPushId;

    private AppOpenEvent(final Instant timestamp, final boolean fromPush, final String pushId) {
        super(timestamp);
        mFromPush = fromPush;
        mPushId = pushId;
    }

    public static AppOpenEvent fromPush(final Instant timestamp, final String pushId) {
        return new AppOpenEvent(timestamp, true, pushId);
    }

    public static AppOpenEvent fromLauncher(final Instant timestamp) {
        return new AppOpenEvent(timestamp, false, null);
    }

    @Override
    protected String describe() {
        return mFromPush ? "from=push, pushId=" + mPushId : "from=launcher";
    }
}
