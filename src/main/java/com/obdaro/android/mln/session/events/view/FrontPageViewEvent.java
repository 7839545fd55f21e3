package com.obdaro.android.mln.session.events.view;

import org.threeten.bp.Instant;

/**
 * The front page was viewed.
 */
public class FrontPageViewEvent extends ViewEvent {
    public FrontPageViewEvent(final Instant timestamp) {
        super(timestamp, "front_page_screen");
    }
}
