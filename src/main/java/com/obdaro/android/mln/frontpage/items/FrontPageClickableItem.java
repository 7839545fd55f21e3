package com.obdaro.android.mln.frontpage.items;

import android.view.View;

/**
 * A front page item that reacts to taps on its view.
 */
public abstract class FrontPageClickableItem extends FrontPageItem implements View.OnClickListener {
    /**
     * Subclasses must implement onClick.
     */
    public FrontPageClickableItem(String id, int typeId, int slotCount) {
        super(id, typeId, slotCount);
    }
}
