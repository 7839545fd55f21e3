/*
 * A two-slot category tile with typeId 6 that always uses a 16:9 ratio. The shape comes from the
 * view the base class creates, with only the ratio changed before it is returned.
 */
package com.obdaro.android.mln.frontpage.items;

import android.content.Context;
import android.view.View;

import com.obdaro.android.mln.images.FitWidthImageTileView;
import com.obdaro.mlndata.content.Category;

public class WideCategoryClickableItem extends CategoryClickableItem {
    public WideCategoryClickableItem(Category category) {
        super(category, 6, 2);
    }

    @Override
    public View createViewForItem(Context context) {
        FitWidthImageTileView tileView = (FitWidthImageTileView) super.createViewForItem(context);
        tileView.setRatio(16, 9);
        return tileView;
    }

    public static WideCategoryClickableItem create(Category category) {
        return new WideCategoryClickableItem(category);
    }
}
