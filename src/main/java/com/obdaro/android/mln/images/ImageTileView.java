/*
 * A FrameLayout tile holding an image and a title, built either from two plain views or from an
 * inflated layout whose child ids are passed in; images are fetched through the Picasso singleton.
 */
package com.obdaro.android.mln.images;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdaro.android.tools.data.FontUtils;
import com.squareup.picasso.Picasso;

public class ImageTileView extends FrameLayout {

	private static final String TAG = ImageTileView.class.getSimpleName();
	public static final int BASE_WIDTH = 150, BASE_HEIGHT = 125;

	protected TextView mItemTitle = null;
	protected ImageView mItemImage = null;

	protected final Picasso mPicasso;

	/**
	 * Keeps the 150:125 base proportion, e.g. width 300 gives ratio 2.0 and height 250.
	 */
	public static final int getApproxHeight(int approxWidth) {
		return getApproxHeight(approxWidth, BASE_WIDTH, BASE_HEIGHT);
	}

	public static final int getApproxHeight(int approxWidth, int baseWidth, int baseHeight) {
		float widthRatio = (float)approxWidth / (float)baseWidth;
		// Truncates toward zero: width 100 gives 125 * 0.666... = 83.33, returned as 83.
		int desiredHeight = (int)(baseHeight * widthRatio);
		return desiredHeight;
	}

	public ImageTileView(Context context) {
		super(context);

		mItemTitle = new TextView(context);
		mItemImage = new ImageView(context);

		// Added after the image, so the title is drawn on top of it.
		addView(mItemImage);
		addView(mItemTitle);

		mItemImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
    mPicasso = Picasso.get();
	}

	/**
	 * layoutId must contain a TextView with titleId and an ImageView with imgId.
	 */
	public ImageTileView(Context context, int layoutId, int titleId, int imgId) {
		super(context);

		LayoutInflater.from(context).inflate(layoutId, this, true);
		mItemTitle = (TextView) findViewById(titleId);
		FontUtils.setTypeface(mItemTitle, FontUtils.InternalFont.ROBOTO_MEDIUM);

    mItemImage = (ImageView) findViewById(imgId);
    mItemImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

    mPicasso = Picasso.get();
	}

	/**
	 * The image is resized to fit within 350x350 while keeping its aspect ratio, independent of
	 * any limits from setRequestableSize.
	 */
	public final void loadImageUrl(String imageUrl){
    mPicasso.load(imageUrl)
        .resize(350, 350)
        .centerInside()
        .into(mItemImage);
	}

	public final void setRequestableSize(int width, int height) {
		mItemImage.setMaxWidth(width);
		mItemImage.setMaxHeight(height);
	}

	public final void setTitle(String title){
		// A null, empty or whitespace-only title hides the title view entirely.
		if(title == null || title.trim().length() == 0){
			mItemTitle.setVisibility(GONE);
			mItemTitle.setText(title);
		}else{
			mItemTitle.setVisibility(VISIBLE);
			mItemTitle.setText(title);
		}
	}
}
