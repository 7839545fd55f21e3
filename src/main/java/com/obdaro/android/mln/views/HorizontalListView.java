package com.obdaro.android.mln.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * A list that lays its adapter's views out left to right, each as tall as the list, and scrolls
 * horizontally: by dragging, or by {@link #scrollBy(int, int)}. Views that scroll off either side
 * are kept for reuse, one queue per view type.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter mAdapter;
    /** Adapter position of the leftmost child. */
    private int mFirstPosition = 0;
    /** Left edge of the leftmost child, zero or less. */
    private int mFirstLeft = 0;
    /**
     * Holds one queue of reusable views per adapter view type, indexed by type and sized in
     * setAdapter.
     */
    private final List<Queue<View>> mScrap = new ArrayList<>();
    /** View type of each child, in child order. */
    private final List<Integer> mChildTypes = new ArrayList<>();
    private final GestureDetector mGestureDetector;

    private final DataSetObserver mDataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // The scroll spot is kept while its position still exists. Every child is scrapped, so
            // the next layout rebinds all views.
            if (mAdapter != null && mFirstPosition >= mAdapter.getCount()) {
                mFirstPosition = 0;
                mFirstLeft = 0;
            }
            resetChildren();
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            // Invalidated data restarts from the first item.
            mFirstPosition = 0;
            mFirstLeft = 0;
            resetChildren();
            requestLayout();
        }
    };

    public HorizontalListView(Context context) {
        this(context, null);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event is what lets the detector report this gesture's scrolls
                // and taps.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceX is positive when the finger moves left, so the content follows the
                // finger. Fractions of a pixel are dropped.
                scrollBy((int) distanceX, 0);
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    // Only x is tested. The child at index i shows position mFirstPosition + i.
                    if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
                        int position = mFirstPosition + i;
                        performItemClick(child, position, mAdapter.getItemId(position));
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            // The old adapter's changes must no longer relayout this list.
            mAdapter.unregisterDataSetObserver(mDataObserver);
        }
        mAdapter = adapter;
        mFirstPosition = 0;
        mFirstLeft = 0;
        // Scrap views belong to the old adapter's view types, so they are dropped before the
        // children are removed. mChildTypes is cleared too, to stay parallel to the children.
        mScrap.clear();
        removeAllViewsInLayout();
        mChildTypes.clear();
        if (mAdapter != null) {
            // Types outside 0..count-1 are neither reused nor queued, because obtain and scrap
            // check the range.
            for (int i = 0; i < mAdapter.getViewTypeCount(); i++) {
                mScrap.add(new LinkedList<View>());
            }
            mAdapter.registerDataSetObserver(mDataObserver);
        }
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
        // Puts the position at the left edge. Children are rebuilt from it on the next layout.
        mFirstPosition = position;
        mFirstLeft = 0;
        resetChildren();
        requestLayout();
    }

    /** Moves the content left by dx pixels (right for a negative dx); dy is ignored. */
    @Override
    public void scrollBy(int dx, int dy) {
        // Without laid-out children there are no widths to scroll against, so the scroll is
        // dropped, not saved.
        if (mAdapter == null || getChildCount() == 0) {
            return;
        }
        // For example, mFirstLeft -30 and dx 20 give -50.
        mFirstLeft -= dx;
        // Nothing to the left of the first item.
        if (mFirstPosition == 0 && mFirstLeft > 0) {
            mFirstLeft = 0;
        }
        // fill places the children itself, so a redraw is enough and no layout pass is requested.
        fill();
        invalidate();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Children get the event first, so their own presses still work. The detector sees every
        // event too, so a drag over a child still scrolls.
        boolean handled = super.dispatchTouchEvent(ev);
        return mGestureDetector.onTouchEvent(ev) || handled;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mAdapter == null) {
            return;
        }
        fill();
    }

    private void resetChildren() {
        while (getChildCount() > 0) {
            // The scroll spot is kept, so the next fill rebuilds from the same position.
            scrap(0, mFirstPosition);
        }
    }

    /**
     * Drops children that are out of view, then adds views on either side until the width is
     * covered, and places every child from {@link #mFirstLeft}.
     */
    private void fill() {
        int width = getWidth();
        // An empty adapter leaves no children.
        int count = mAdapter.getCount();
        if (count == 0) {
            resetChildren();
            return;
        }

        // Remove children that have scrolled off the left edge.
        while (getChildCount() > 0 && mFirstLeft + getChildAt(0).getMeasuredWidth() <= 0
                && mFirstPosition + 1 < count) {
            // The last item is kept even when off screen, so scrollBy always has a child to move.
            // For example, mFirstLeft -120 with a 100-wide first child gives -20 at the next
            // position.
            mFirstLeft += getChildAt(0).getMeasuredWidth();
            scrap(0, mFirstPosition);
            mFirstPosition++;
        }
        // Add children on the left while there is a gap there.
        while (mFirstLeft > 0 && mFirstPosition > 0) {
            // A positive mFirstLeft is a gap before the first child. Views go in at index 0 and
            // mFirstLeft moves left by each width until the gap is covered or position 0 is
            // reached.
            mFirstPosition--;
            View child = obtain(mFirstPosition, 0);
            mFirstLeft -= child.getMeasuredWidth();
        }
        // Nothing lies before position 0, so the list snaps back to the edge.
        if (mFirstPosition == 0 && mFirstLeft > 0) {
            mFirstLeft = 0;
        }
        // Add children on the right until the width is covered.
        int right = mFirstLeft;
        // right becomes the right edge of the last child, summed from mFirstLeft.
        for (int i = 0; i < getChildCount(); i++) {
            right += getChildAt(i).getMeasuredWidth();
        }
        // Index -1 appends. Filling stops at the adapter's last item, so a short list leaves the
        // rest of the width empty.
        while (right < width && mFirstPosition + getChildCount() < count) {
            View child = obtain(mFirstPosition + getChildCount(), -1);
            right += child.getMeasuredWidth();
        }
        // Remove children past the right edge.
        while (getChildCount() > 1 && right - getChildAt(getChildCount() - 1).getMeasuredWidth() >= width) {
            // A child whose left edge is at or past the width is hidden. At least one child always
            // stays.
            int last = getChildCount() - 1;
            right -= getChildAt(last).getMeasuredWidth();
            scrap(last, mFirstPosition + last);
        }

        // Every child is placed again, because changes on the left shift all x positions. Children
        // are top-aligned at y 0.
        int x = mFirstLeft;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(x, 0, x + child.getMeasuredWidth(), child.getMeasuredHeight());
            x += child.getMeasuredWidth();
        }
    }

    /**
     * Reuses a queued view of the position's type, adds it at index (-1 appends), and measures it
     * at its natural width and the list's exact height.
     */
    private View obtain(int position, int index) {
        int type = mAdapter.getItemViewType(position);
        View convert = type >= 0 && type < mScrap.size() ? mScrap.get(type).poll() : null;
        View child = mAdapter.getView(position, convert, this);
        LayoutParams params = child.getLayoutParams();
        if (params == null) {
            // Default params give natural width and full height.
            params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        }
        // No layout is requested, because this runs inside layout or scrolling and fill places the
        // view.
        addViewInLayout(child, index, params, true);
        // The type goes at the same index as the child, so mChildTypes stays parallel to the
        // children.
        mChildTypes.add(index < 0 ? mChildTypes.size() : index, type);
        child.measure(
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
        return child;
    }

    private void scrap(int index, int position) {
        // The type is taken from mChildTypes at the same index, so both must be removed together.
        // Out-of-range types are not queued.
        View child = getChildAt(index);
        removeViewInLayout(child);
        int type = mChildTypes.remove(index);
        if (type >= 0 && type < mScrap.size()) {
            mScrap.get(type).offer(child);
        }
    }
}
