/*
 * A one-slot category tile with typeId 1 that switches to a 300:125 ratio when a full row is
 * requested. requestFullRow must come before createViewForItem, because the flag is read only when
 * a view is created.
 */
package com.obdaro.android.mln.frontpage.items;

import android.content.Context;
import android.view.View;

import com.obdaro.android.mln.images.FitWidthImageTileView;
import com.obdaro.mlndata.content.Category;

public class TileCategoryClickableItem extends CategoryClickableItem {
    private boolean mFullRowRequested = false;

    public TileCategoryClickableItem(Category category) {
        super(category, 1, 1);
    }

    @Override
    public void requestFullRow() {
        mFullRowRequested = true;
    }

    @Override
    public View createViewForItem(Context context) {
        FitWidthImageTileView view = (FitWidthImageTileView)super.createViewForItem(context);
        if (mFullRowRequested) {
            view.setRatio(300, 125);
        }
        return view;
    }
}
