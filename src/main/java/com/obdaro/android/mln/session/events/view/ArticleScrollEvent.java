package com.obdaro.android.mln.session.events.view;

import com.obdaro.mlndata.content.SubcategoryType;
import org.threeten.bp.Instant;

/**
 * An article page was scrolled.
 */
public class ArticleScrollEvent extends ViewEvent {
    private final SubcategoryType mSubcategoryType;
    private final String mSubcategoryName;
    private final int mScrollX;

    public ArticleScrollEvent(final Instant timestamp, final SubcategoryType subcategoryType, final String subcategoryName, final int scrollX) {
        super(timestamp, "article_screen");
        mSubcategoryType = subcategoryType;
        mSubcategoryName = subcategoryName;
        mScrollX = scrollX;
    }

    @Override
    protected String describe() {
        return "subcategoryType=" + mSubcategoryType + ", " + "subcategoryName=" + mSubcategoryName + ", " + "scrollX=" + mScrollX;
    }
}
