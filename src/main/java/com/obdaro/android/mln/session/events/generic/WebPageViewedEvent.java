package com.obdaro.android.mln.session.events.generic;

import com.obdaro.android.mln.session.events.Event;
import org.threeten.bp.Instant;

/**
 * A web page was shown in the app.
 */
public class WebPageViewedEvent extends Event {
    private final String mUrl;

    public WebPageViewedEvent(final String url, final Instant timestamp) {
        super(timestamp);
        mUrl = url;
    }

    @Override
    protected String describe() {
        return "url=" + mUrl;
    }
}
