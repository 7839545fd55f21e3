package com.obdaro.android.mln.session.events.view;

import org.threeten.bp.Instant;

/**
 * A subcategory page was viewed.
 */
public class SubcategoryViewEvent extends ViewEvent {
    private final String mCategoryName;
    private final String mSubcategoryName;

    public SubcategoryViewEvent(final Instant timestamp, final String categoryName, final String subcategoryName) {
        // Every instance is recorded under the fixed screen name "subcategory_screen".
        super(timestamp, "subcategory_screen");
        mCategoryName = categoryName;
        mSubcategoryName = subcategoryName;
    }

    @Override
    protected String describe() {
        // This text replaces the base description, so the screen name is not in it. A null name
        // prints as "null".
        return "categoryName=" + mCategoryName + ", " + "subcategoryName=" + mSubcategoryName;
    }
}
