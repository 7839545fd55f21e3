package com.obdaro.android.mln.app.ui.weather.selector;

/** A list row that {@link DragSwipeHelper} can drag to another row's place or swipe away. */
public interface DragSwipeHolder {
    boolean isDragable();

    boolean isSwipeable();

    /** Dragged onto the target's place; true when the move was made. */
    boolean onDrag(DragSwipeHolder target);

    /**
     * Called once the row has been swiped away.
     */
    void onSwiped();
}
