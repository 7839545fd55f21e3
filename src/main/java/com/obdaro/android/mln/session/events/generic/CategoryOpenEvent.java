package com.obdaro.android.mln.session.events.generic;

import com.obdaro.android.mln.session.events.Event;
import org.threeten.bp.Instant;

/**
 * A category was opened.
 */
public class CategoryOpenEvent extends Event {
    private final String mCategoryName;

    public CategoryOpenEvent(final Instant timestamp, final String categoryName) {
        super(timestamp);
        mCategoryName = categoryName;
    }

    @Override
    protected String describe() {
        return "categoryName=" + mCategoryName;
    }
}
