package com.obdaro.android.mln.session.events.generic;

import com.obdaro.android.mln.session.events.Event;
import org.threeten.bp.Instant;

/**
 * Content was shared through a share channel.
 */
public class ShareEvent extends Event {
    private final String mShareChannel;

    public ShareEvent(final String shareChannel, final Instant timestamp) {
        super(timestamp);
        mShareChannel = shareChannel;
    }

    @Override
    protected String describe() {
        return "shareChannel=" + mShareChannel;
    }
}
