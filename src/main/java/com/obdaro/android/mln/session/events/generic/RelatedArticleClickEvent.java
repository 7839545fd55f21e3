package com.obdaro.android.mln.session.events.generic;

import com.obdaro.android.mln.session.events.Event;
import com.obdaro.mlndata.content.Subcategory;
import org.threeten.bp.Instant;

/**
 * A related article link was tapped inside an article.
 */
public class RelatedArticleClickEvent extends Event {
    private final Subcategory mSubcategory;
    private final String mArticleLink;

    public RelatedArticleClickEvent(final Instant timestamp, final Subcategory subcategory, final String articleLink) {
        super(timestamp);
        mSubcategory = subcategory;
        mArticleLink = articleLink;
    }

    @Override
    protected String describe() {
        return "subcategory=" + (mSubcategory == null ? null : mSubcategory.getName()) + ", " + "articleLink=" + mArticleLink;
    }
}
