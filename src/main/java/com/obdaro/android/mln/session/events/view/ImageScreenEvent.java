package com.obdaro.android.mln.session.events.view;

import org.threeten.bp.Instant;

/**
 * An image gallery screen was viewed.
 */
public class ImageScreenEvent extends ViewEvent {
    private final String mCategoryName;
    private final String mSubcategoryName;

    public ImageScreenEvent(final Instant timestamp, final String categoryName, final String subcategoryName) {
        super(timestamp, "image_screen");
        mCategoryName = categoryName;
        mSubcategoryName = subcategoryName;
    }

    @Override
    protected String describe() {
        return "categoryName=" + mCategoryName + ", " + "subcategoryName=" + mSubcategoryName;
    }
}
