package com.obdaro.android.mln.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.obdaro.android.mln.R;

/**
 * A frame that marks itself with a bar along its leading edge. How much of the bar shows is the
 * animatable float property "indicated": 0 hides it, 1 shows it at full width.
 */
public class IndicatorFrame extends FrameLayout {

    private final Paint mIndicatorPaint = new Paint();
    private float mIndicatorWidth;
    private float mIndicated = 0f;

    public IndicatorFrame(Context context) {
        super(context);
        init();
    }

    public IndicatorFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public IndicatorFrame(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // getColor with a theme argument needs API 23 or later.
        mIndicatorPaint.setColor(getResources().getColor(R.color.frontpage_indicator, null));
        mIndicatorWidth = getResources().getDimension(R.dimen.frontpage_indicator_width);
    }

    /**
     * This getter and setter pair lets an ObjectAnimator animate "indicated".
     */
    public float getIndicated() {
        return mIndicated;
    }

    public void setIndicated(float indicated) {
        // The value is not clamped, so values above 1 draw a wider bar.
        mIndicated = indicated;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The bar is drawn after the children, so it lies over them, starting at x 0.
        super.dispatchDraw(canvas);
        if (mIndicated > 0f) {
            // For example, width 8dp and indicated 0.5 give a 4dp bar.
            canvas.drawRect(0, 0, mIndicatorWidth * mIndicated, getHeight(), mIndicatorPaint);
        }
    }
}
