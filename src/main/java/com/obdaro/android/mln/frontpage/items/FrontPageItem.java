package com.obdaro.android.mln.frontpage.items;

import android.content.Context;
import android.view.View;

/**
 * One item of the front page list: a category tile, the weather row or an ad. Its type id tells
 * rows apart for view reuse, and its slot count is how much of a row it takes: 1 for half a row,
 * 2 for a whole row.
 */
public abstract class FrontPageItem {
    /**
     * Rows compare equal by these ids, so the id must stay the same for the same content across
     * rebuilds.
     */
    private final String mId;
    /**
     * Must be below 11, or two rows with different items could get the same content check.
     */
    private final int mTypeId;
    /**
     * Used as the view's layout weight in the row.
     */
    private final int mSlotCount;

    public FrontPageItem(String id, int typeId, int slotCount) {
        mId = id;
        mTypeId = typeId;
        mSlotCount = slotCount;
    }

    public String getId() {
        return mId;
    }

    public int getTypeId() {
        return mTypeId;
    }

    public int getSlotCount() {
        return mSlotCount;
    }

    /** Called when the item sits alone in a row that it must fill; by default nothing changes. */
    public void requestFullRow() {
    }

    /**
     * Called only when a row view is built. The view may later be bound to other items of the same
     * type.
     */
    public abstract View createViewForItem(Context context);

    /** Binds the item to a view that {@link #createViewForItem} made, possibly for another item. */
    public abstract void updateViewForItem(View view);

    /** The data the item shows. */
    public abstract Object getDataItem();
}
