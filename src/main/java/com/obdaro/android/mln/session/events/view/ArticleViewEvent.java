package com.obdaro.android.mln.session.events.view;

import org.threeten.bp.Instant;

/**
 * An article was viewed.
 */
public class ArticleViewEvent extends ViewEvent {
    private final String mCategoryName;
    private final String mSubcategoryName;
    private final String mAuthor;
    private final String mTitle;
    private final String mLink;

    public ArticleViewEvent(final Instant timestamp, final String categoryName, final String subcategoryName, final String author, final String title, final String link) {
        super(timestamp, "article_screen");
        mCategoryName = categoryName;
        mSubcategoryName = subcategoryName;
        mAuthor = author;
        mTitle = title;
        mLink = link;
    }

    @Override
    protected String describe() {
        return "categoryName=" + mCategoryName + ", " + "subcategoryName=" + mSubcategoryName + ", " + "author=" + mAuthor + ", " + "title=" + mTitle + ", " + "link=" + mLink;
    }
}
