package com.obdaro.android.mln.session.events.generic;

import com.obdaro.android.mln.session.events.Event;
import org.threeten.bp.Instant;

/**
 * The reader swiped to another article.
 */
public class ArticleSwipeEvent extends Event {
    public ArticleSwipeEvent(final Instant timestamp) {
        super(timestamp);
    }
}
