/*
 * Adds no behaviour to ViewPager. Both constructors pass straight to it, and the two-argument one
 * is the one used when the view is inflated from XML.
 */
package com.obdaro.android.mln.categoryviewer;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * The category viewer's pager: one page per subcategory.
 */
public class SubcategoryViewPager extends ViewPager {
    public SubcategoryViewPager(Context context) {
        super(context);
    }

    public SubcategoryViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
