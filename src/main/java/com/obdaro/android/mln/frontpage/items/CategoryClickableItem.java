/*
 * Builds a front-page item from a Category, whose id becomes the item id. It creates a fit-width
 * image tile, fills it with the category's name and image, and registers itself as the tile's
 * click listener. A click records a category-open event and opens ViewCategoryActivity at a
 * navigation URI built from the category id. Subclasses pick typeId and slotCount and reshape the
 * tile by overriding createViewForItem.
 */
package com.obdaro.android.mln.frontpage.items;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity;
import com.obdaro.android.mln.content.navigation.MlnNavUri;
import com.obdaro.android.mln.content.navigation.ResolvableMlnUri;
import com.obdaro.android.mln.images.FitWidthImageTileView;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.session.events.Event;
import com.obdaro.mlndata.content.Category;

public class CategoryClickableItem extends FrontPageClickableItem {
    private Category mCategory = null;

    public CategoryClickableItem(Category category, int typeId, int slotCount) {
        super(category.getId(), typeId, slotCount);
        mCategory = category;
    }

    @Override
    public View createViewForItem(Context context) {
        return new FitWidthImageTileView(context, R.layout.item_cell, R.id.itemTitle, R.id.itemImage);
    }

    @Override
    public void onClick(View v) {
        Context context = v.getContext();
        ResolvableMlnUri uri = new MlnNavUri(mCategory.getId());
        Intent i = new Intent(context, ViewCategoryActivity.class);
        i.putExtra(ViewCategoryActivity.EXTRA_TARGET_URI, uri);

        MLNSession session = MLNSession.getExistingInstance(context);
        // Needs a session that already exists for this context. The event is recorded before the
        // activity starts.
        Event event = session.getEventFactory().createCategoryOpenEvent(mCategory);
        session.recordEvent(event);
        context.startActivity(i);
    }

    @Override
    public void updateViewForItem(View view) {
        FitWidthImageTileView tv = (FitWidthImageTileView) view;
        tv.setTitle(mCategory.getName());
        // The listener is set when the view is updated rather than when it is created, so the tile
        // being updated always opens this item's category.
        tv.setOnClickListener(this);
        tv.loadImageUrl(mCategory.getImageUrl());
    }

    @Override
    public Object getDataItem(){
        return mCategory;
    }
}
