/*
 * An adapter observer that reports empty or non-empty to one listener. setAdapter moves the
 * registration from the old adapter to the new one and reports at once. Whole changes, insertions
 * and removals report again; range-changed and moved events fall to the base class and report
 * nothing, since they do not alter the count.
 */
package com.obdaro.android.mln.categoryviewer.articlestream.recyclerview;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Watches a RecyclerView adapter and tells its listener whether the adapter holds any items,
 * once when the adapter is set and after every change.
 */
public class EmptyRecyclerViewWatcher extends RecyclerView.AdapterDataObserver {

    private final OnEmptyStatusListener listener;
    private RecyclerView.Adapter<?> adapter;

    public EmptyRecyclerViewWatcher(OnEmptyStatusListener listener) {
        this.listener = listener;
    }

    public void setAdapter(RecyclerView.Adapter<?> newAdapter) {
        if (adapter != null) {
            adapter.unregisterAdapterDataObserver(this);
        }
        adapter = newAdapter;
        if (adapter != null) {
            adapter.registerAdapterDataObserver(this);
        }
        // Reports right away, so the listener learns the new adapter's state without waiting for a
        // change. A null adapter counts as empty.
        checkEmpty();
    }

    @Override
    public void onChanged() {
        checkEmpty();
    }

    @Override
    public void onItemRangeInserted(int positionStart, int itemCount) {
        checkEmpty();
    }

    @Override
    public void onItemRangeRemoved(int positionStart, int itemCount) {
        checkEmpty();
    }

    private void checkEmpty() {
        // Reports on every handled event, even when emptiness did not change, so the listener can
        // receive the same value several times in a row.
        listener.onEmpty(adapter == null || adapter.getItemCount() == 0);
    }

    public interface OnEmptyStatusListener {
        void onEmpty(boolean isEmpty);
    }
}
