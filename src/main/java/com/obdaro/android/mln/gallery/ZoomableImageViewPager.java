package com.obdaro.android.mln.gallery;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import timber.log.Timber;

/**
 * A pager of zoomable images. A pinch that starts on a zoomed photo can hand the pager pointer
 * indices it no longer has; such touches are dropped instead of crashing the screen.
 */
public class ZoomableImageViewPager extends ViewPager {

    public ZoomableImageViewPager(Context context) {
        super(context);
    }

    public ZoomableImageViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Only IllegalArgumentException is caught; other exceptions still propagate. Returning
        // false leaves an intercepted touch to the child.
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            Timber.w(e, "Dropped a touch the pager could not follow");
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            Timber.w(e, "Dropped a touch the pager could not follow");
            return false;
        }
    }
}
