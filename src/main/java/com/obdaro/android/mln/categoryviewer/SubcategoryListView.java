/*
 * A horizontal scroll view holding one LinearLayout row whose children come from a ListAdapter.
 * Setting an adapter registers an observer, so every data change rebuilds the row through
 * populate, which asks the adapter for each tile and passes it the tile already in that slot for
 * reuse. The selected position is kept here, not in the adapter. setSelection stores it,
 * repopulates the row, optionally centres the tile, and notifies the listener only when the
 * position actually changed.
 */
package com.obdaro.android.mln.categoryviewer;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * The subcategory selector: a horizontal row of the adapter's tiles. A tap selects a tile and is
 * reported to the item-selected listener; {@link #setSelection(int)} selects from code (and
 * reports it too) and, with scroll-to-selection on, scrolls the tile into view.
 */
public class SubcategoryListView extends HorizontalScrollView {

    private final LinearLayout row;
    private ListAdapter adapter;
    private AdapterView.OnItemSelectedListener listener;
    private boolean scrollToSelection;
    /**
     * Index into the adapter's items. It is INVALID_POSITION until something is selected and again
     * after each setAdapter.
     */
    private int selectedPosition = AdapterView.INVALID_POSITION;

    /**
     * Any change reported by the adapter rebuilds the whole row.
     */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            populate();
        }
    };

    public SubcategoryListView(Context context) {
        this(context, null);
    }

    public SubcategoryListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        addView(row, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setScrollToSelection(boolean scrollToSelection) {
        this.scrollToSelection = scrollToSelection;
    }

    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
        this.listener = listener;
    }

    public void setAdapter(ListAdapter newAdapter) {
        if (adapter != null) {
            adapter.unregisterDataSetObserver(observer);
        }
        adapter = newAdapter;
        // A new adapter starts with nothing selected, so an index from the old data set is never
        // carried over.
        selectedPosition = AdapterView.INVALID_POSITION;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        populate();
    }

    public int getSelectedItemPosition() {
        return selectedPosition;
    }

    public void setSelection(int position) {
        // With no adapter, or a position out of range, nothing happens: no repopulate, no scroll,
        // no callback.
        if (adapter == null || position < 0 || position >= adapter.getCount()) {
            return;
        }
        // Computed before the field is overwritten. Selecting the current position again still
        // repopulates and scrolls, but it does not notify the listener.
        boolean changed = position != selectedPosition;
        selectedPosition = position;
        populate();
        if (scrollToSelection) {
            final View tile = row.getChildAt(position);
            post(new Runnable() {
                @Override
                public void run() {
                    // Centres the tile. For a 1000 px wide view and a 200 px tile at left 1500,
                    // the target is 1500 - (1000 - 200) / 2 = 1100. Tiles near the start clamp to
                    // 0. It is posted, so the tile's left and width are read later on the UI
                    // thread, not during this call.
                    smoothScrollTo(Math.max(0, tile.getLeft() - (getWidth() - tile.getWidth()) / 2), 0);
                }
            });
        }
        if (changed && listener != null) {
            // The parent is passed as null because this view is not an AdapterView.
            listener.onItemSelected(null, row.getChildAt(position), position, adapter.getItemId(position));
        }
    }

    /** Binds every tile again, reusing the tile already in each slot. */
    private void populate() {
        if (adapter == null) {
            row.removeAllViews();
            return;
        }
        int count = adapter.getCount();
        // Drops surplus tiles from the end when the data set has shrunk.
        while (row.getChildCount() > count) {
            row.removeViewAt(row.getChildCount() - 1);
        }
        for (int i = 0; i < count; i++) {
            View existing = row.getChildAt(i);
            View tile = adapter.getView(i, existing, this);
            // A different view from the adapter replaces the old one at the same index. A null
            // existing means the slot is new, and the tile is added at i.
            if (tile != existing) {
                if (existing != null) {
                    row.removeViewAt(i);
                }
                row.addView(tile, i);
            }
            final int position = i;
            // Listeners are set again on every pass. Each one captures its own index, so a tap
            // selects that tile's slot and goes through the same path as a selection made from
            // code.
            tile.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSelection(position);
                }
            });
        }
    }
}
