package com.obdaro.android.mln.session.events.view;

import com.obdaro.mlndata.content.SubcategoryType;
import org.threeten.bp.Instant;

/**
 * A subcategory stream was scrolled.
 */
public class StreamScrollEvent extends ViewEvent {
    private final SubcategoryType mSubcategoryType;
    private final String mSubcategoryName;
    private final int mWidthPixels;

    public StreamScrollEvent(final Instant timestamp, final SubcategoryType subcategoryType, final String subcategoryName, final int widthPixels) {
        super(timestamp, "stream_screen");
        mSubcategoryType = subcategoryType;
        mSubcategoryName = subcategoryName;
        mWidthPixels = widthPixels;
    }

    @Override
    protected String describe() {
        return "subcategoryType=" + mSubcategoryType + ", " + "subcategoryName=" + mSubcategoryName + ", " + "widthPixels=" + mWidthPixels;
    }
}
