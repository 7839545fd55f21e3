package com.obdaro.android.mln.images;

import android.content.Context;

/**
 * An image tile that takes the width it is given and sets its height from a width:height ratio,
 * by default the base tile's 150:125.
 */
public class FitWidthImageTileView extends ImageTileView {

    private int mRatioWidth = BASE_WIDTH;
    private int mRatioHeight = BASE_HEIGHT;

    public FitWidthImageTileView(Context context, int layoutId, int titleId, int imgId) {
        super(context, layoutId, titleId, imgId);
    }

    /** For example 16, 9 makes a 640 px wide tile 360 px tall. */
    public void setRatio(int width, int height) {
        mRatioWidth = width;
        mRatioHeight = height;
        // Asks for a new measure so the new ratio applies at once.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width spec's size is used whatever its mode, and the parent's height spec is
        // ignored.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = getApproxHeight(width, mRatioWidth, mRatioHeight);
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
}
