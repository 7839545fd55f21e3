package com.obdaro.android.mln.session.events.generic;

import com.obdaro.android.mln.session.events.Event;
import org.threeten.bp.Instant;

/**
 * An article set (a subcategory's stream) was opened.
 */
public class ArticleSetOpenEvent extends Event {
    private final String mCategoryName;
    private final String mSubcategoryName;

    public ArticleSetOpenEvent(final Instant timestamp, final String categoryName, final String subcategoryName) {
        super(timestamp);
        mCategoryName = categoryName;
        mSubcategoryName = subcategoryName;
    }

    @Override
    protected String describe() {
        return "categoryName=" + mCategoryName + ", " + "subcategoryName=" + mSubcategoryName;
    }
}
