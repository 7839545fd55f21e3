/*
 * Configures an ItemTouchHelper so list rows move by long-press drag and are removed by swipe. The
 * work is handed to rows that implement DragSwipeHolder. Each row reports whether it may be
 * dragged up or down and whether it may be swiped right, and the resulting moves and swipes are
 * forwarded to the row's onDrag and onSwiped. Rows that do not implement DragSwipeHolder get no
 * movement at all.
 */
package com.obdaro.android.mln.app.ui.weather.selector;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.ItemTouchHelper;
import android.view.HapticFeedbackConstants;

import com.google.common.base.Preconditions;

import timber.log.Timber;

public class DragSwipeHelper extends ItemTouchHelper.Callback {
    public static final String TAG = DragSwipeHelper.class.getSimpleName();

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }

    @Override
    public void onSelectedChanged(final RecyclerView.ViewHolder viewHolder, final int actionState) {
        super.onSelectedChanged(viewHolder, actionState);
        if (ItemTouchHelper.ACTION_STATE_DRAG == actionState) {
            // Gives a long-press haptic pulse only when a drag starts, not when a swipe starts or
            // the gesture ends.
            viewHolder.itemView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        }
    }

    @Override
    public int getMovementFlags(final RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder) {
        int result = 0;

        // Other holder types keep flags 0, so the touch helper never drags or swipes them.
        if (viewHolder instanceof DragSwipeHolder) {
            final DragSwipeHolder holder = (DragSwipeHolder) viewHolder;
            int dragFlag = 0;
            int swipeFlag = 0;
            if (holder.isDragable()) {
                dragFlag = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            }
            if (holder.isSwipeable()) {
                // Swiping is allowed only to the right.
                swipeFlag = ItemTouchHelper.RIGHT;
            }
            result = makeMovementFlags(dragFlag, swipeFlag);
        }

        return result;
    }

    @Override
    public boolean onMove(final RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder, final RecyclerView.ViewHolder target) {
        boolean result = false;
        if (viewHolder instanceof DragSwipeHolder && target instanceof DragSwipeHolder) {
            final DragSwipeHolder fromHolder = (DragSwipeHolder) viewHolder;
            final DragSwipeHolder toHolder = (DragSwipeHolder) target;
            // A move onto a row that is not draggable is refused, so fixed rows cannot be
            // displaced by dragging another row past them.
            if (toHolder.isDragable()) {
                result = fromHolder.onDrag(toHolder);
            }
        }
        Timber.d("onMove called and holder.onDrag returned " + result);
        return result;
    }

    @Override
    public void onSwiped(final RecyclerView.ViewHolder viewHolder, final int direction) {
        // Throws IllegalStateException for a foreign holder type; getMovementFlags gives such
        // holders no swipe flag, so this only guards against misuse.
        Preconditions.checkState(viewHolder instanceof DragSwipeHolder,
                                 "Swipe shouldn't happen if we don't grok this ViewHolder type");
        ((DragSwipeHolder) viewHolder).onSwiped();
        Timber.d("onSwiped called");
    }

}
