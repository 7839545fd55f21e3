package com.obdaro.android.mln.session.events.view;

import com.obdaro.android.mln.session.events.Event;
import org.threeten.bp.Instant;

/**
 * A screen of the app was viewed.
 */
public class ViewEvent extends Event {
    private final String mScreenName;

    public ViewEvent(final Instant timestamp, final String screenName) {
        super(timestamp);
        mScreenName = screenName;
    }

    @Override
    protected String describe() {
        // Subclasses override this with their own fields. A null screen name prints as "null".
        return "screenName=" + mScreenName;
    }
}
