/*
 * Shows either one optional content view or a message TextView inside a FrameLayout, switching
 * between them when an empty-status watcher calls onEmpty. setContentView swaps the content child
 * and setMessage sets the message text. Vertical scroll checks and touch events are forwarded to
 * the content view when there is one, so anything that queries this container sees the content's
 * scroll state rather than the frame's.
 */
package com.obdaro.android.mln.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.categoryviewer.articlestream.recyclerview.EmptyRecyclerViewWatcher;

import javax.annotation.Nonnull;

public class EmptiableListContainer extends FrameLayout implements EmptyRecyclerViewWatcher.OnEmptyStatusListener {
    private TextView emptyView;
    private boolean contentEmpty;
    private View contentView;

    public EmptiableListContainer(final Context context) {
        this(context, null);
    }

    public EmptiableListContainer(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EmptiableListContainer(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        contentEmpty = true;
        // Inflated with attachToRoot false so it gets this frame's layout params, then added
        // explicitly; it is created once here and never removed, so emptyView is never null.
        emptyView =
                (TextView) LayoutInflater.from(context).inflate(R.layout.categoryviewer_empty_list_layout, this, false);
        addView(emptyView);
    }

    @Override
    public void onEmpty(final boolean isEmpty) {
        // Hiding the other child and calling bringToFront keeps exactly one of the two stacked
        // children drawn on top.
        if (isEmpty) {
            if (contentView != null) {
                contentView.setVisibility(GONE);
            }
            emptyView.setVisibility(VISIBLE);
            emptyView.bringToFront();
        } else {
            // A non-empty report that arrives before setContentView throws, so the content view
            // must be set first.
            if (contentView == null) {
                throw new IllegalStateException("Unable to mark null content as non-empty");
            }
            contentView.bringToFront();
            contentView.setVisibility(VISIBLE);
            emptyView.setVisibility(GONE);
        }
        contentEmpty = true;
    }

    /**
     * Passing null removes the current content and leaves only the message view as a child.
     */
    public void setContentView(final View view) {
        if (contentView != null) {
            removeView(contentView);
        }
        if (view != null) {
            addView(view);
        }
        contentView = view;
    }

    public void setMessage(final CharSequence message) {
        emptyView.setText(message);
    }

    @Override
    public boolean canScrollVertically(int direction) {
        boolean canScroll = false;
        // With no content, this reports false for both directions.
        if (contentView != null) {
            canScroll = contentView.canScrollVertically(direction);
        }
        return canScroll;
    }

    @Override
    public boolean onTouchEvent(@Nonnull MotionEvent event) {
        boolean result;
        // Calls the content's handler directly instead of dispatching to it, so the content's own
        // touch listeners are not invoked through this path.
        if (contentView != null) {
            result = contentView.onTouchEvent(event);
        } else {
            result = super.onTouchEvent(event);
        }
        return result;
    }
}
