package com.obdaro.android.mln.frontpage.items;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.obdaro.android.mln.frontpage.styles.FrontPageStyle;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of the front page list: one item that fills the row, or two one-slot items side by side.
 * The row's view is a horizontal LinearLayout whose children are the items' views, each weighted by
 * its slot count.
 */
public class FrontPageItemRow {
    /** Type ids are below this, so a row's content check stays below 7 * 11 = 77. */
    private static final int TYPE_RANGE = 11;

    private final FrontPageStyle mStyle;
    /**
     * Holds at most two items, in display order.
     */
    private final List<FrontPageItem> mItems = new ArrayList<>(2);

    public FrontPageItemRow(FrontPageStyle style) {
        mStyle = style;
    }

    public void addItem(FrontPageItem item) {
        mItems.add(item);
    }

    /**
     * A number for the kinds of items in the row, in order: rows with the same check can reuse each
     * other's views. For a tile next to a tile it is 1 * 11 + 1 = 12.
     */
    public int getCurrentContentCheck() {
        int check = 0;
        for (FrontPageItem item : mItems) {
            // Works like a base-11 number, so order counts. Type 5 then 1 gives 5 * 11 + 1 = 56,
            // and 1 then 5 gives 16.
            check = check * TYPE_RANGE + item.getTypeId();
        }
        return check;
    }

    /**
     * Reuses convertView when it was made for a row of the same content check, otherwise builds a
     * new row view; then binds each item to its child view.
     */
    public View getView(Context context, View convertView) {
        LinearLayout rowView;
        // The tag check, together with the child count, makes sure each child was made for an item
        // of the same type at the same index.
        if (convertView instanceof LinearLayout
                && Integer.valueOf(getCurrentContentCheck()).equals(convertView.getTag())
                && ((LinearLayout) convertView).getChildCount() == mItems.size()) {
            rowView = (LinearLayout) convertView;
        } else {
            rowView = new LinearLayout(context);
            rowView.setOrientation(LinearLayout.HORIZONTAL);
            rowView.setTag(getCurrentContentCheck());
            mStyle.configureItemRowView(rowView);
            // A lone one-slot item is told to fill the row before its view is made.
            boolean alone = mItems.size() == 1;
            for (FrontPageItem item : mItems) {
                if (alone && item.getSlotCount() == 1) {
                    item.requestFullRow();
                }
                View itemView = item.createViewForItem(context);
                // Width 0 with the slot count as weight splits the row by slots. Two one-slot
                // items get half each, and a lone item gets all of it.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        0, LinearLayout.LayoutParams.WRAP_CONTENT, item.getSlotCount());
                rowView.addView(itemView, params);
            }
        }
        // Binding runs for new and reused views alike. Child i belongs to item i.
        for (int i = 0; i < mItems.size(); i++) {
            mItems.get(i).updateViewForItem(rowView.getChildAt(i));
        }
        return rowView;
    }

    /** Rows with the same items, by id, are equal, so rebuilt rows keep their list ids. */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof FrontPageItemRow)) {
            return false;
        }
        // List equality is order-sensitive, so a row of a, b does not equal one of b, a.
        return getItemIds().equals(((FrontPageItemRow) o).getItemIds());
    }

    @Override
    public int hashCode() {
        // Matches equals, so equal rows have the same hash.
        return getItemIds().hashCode();
    }

    private List<String> getItemIds() {
        List<String> ids = new ArrayList<>(mItems.size());
        for (FrontPageItem item : mItems) {
            ids.add(item.getId());
        }
        return ids;
    }
}
