/*
 * Fragment that shows one media item as a zoomable image, with a footer holding its title and
 * description. The item is read from the fragment arguments under ARG_MEDIA_ITEM. A missing or
 * empty item finishes the host activity and creates no view. Tapping the photo slides the footer
 * in or out. The isAnimating flag makes taps that arrive mid-animation do nothing. The adapter
 * reads getMediaItem to find this page's position in the mix.
 */
package com.obdaro.android.mln.gallery;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdaro.android.mln.R;
import com.obdaro.mlndata.content.impl.MediaEntry;
import com.obdaro.mlndata.content.impl.MediaItem;
import com.squareup.picasso.Picasso;

import timber.log.Timber;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageGalleryFragment extends Fragment {
	private static final String TAG = ImageGalleryFragment.class.getSimpleName();
	/**
	 * Separates the description from the credit line that is appended to it.
	 */
	private static final String CREDIT_SPACING = "\n\n";
	public static final String ARG_MEDIA_ITEM = TAG + ".ARG_MEDIA_ITEM";
	private MediaItem mMediaItem;
	private LinearLayout mFooterLayout;

	/**
	 * Set to true only when a title or description has text to show.
	 */
	private boolean mDescriptionVisible = false;
	private boolean isAnimating = false;

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mMediaItem = (MediaItem) getArguments().getSerializable(ARG_MEDIA_ITEM);
		// A null item or one of size 0 finishes the activity, if there is one, and returns a null
		// view.
		if (mMediaItem == null || mMediaItem.size() == 0) {
			Timber.i("ImageGallery loaded with no media items to display");
			Activity activity = getActivity();
			if (activity != null) {
				activity.finish();
			}
			return null;
		}

		final View result = inflater.inflate(R.layout.gallery_item, container, false);
		PhotoView photoView = (PhotoView) result.findViewById(R.id.image);

		String url = mMediaItem.getEntry().getUrl();
		// Picasso loads the image asynchronously into the PhotoView.
		Picasso.get().load(url).into(photoView);

		photoView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
			@Override
			public void onPhotoTap(View view, float x, float y) {
				toggleFooter();
			}
		});

		mFooterLayout = (LinearLayout) result.findViewById(R.id.footerLayout);
		FrameLayout descLayout = (FrameLayout) result.findViewById(R.id.descriptionLayout);
		TextView titleText = (TextView) result.findViewById(R.id.descriptionTitle);
		TextView contentText = (TextView) result.findViewById(R.id.descriptionContent);
		MediaEntry mediaEntry = mMediaItem.getEntry();
		String title = null;
		String description = null;
		String credit = null;
		if (mediaEntry != null) {
			title = mediaEntry.getTitle();
			description = mediaEntry.getDescription();
			credit = mediaEntry.getCredit();
		}
		// A non-empty credit is appended after two newlines; for example, description "Sunset"
		// with credit "J. Doe" becomes "Sunset\n\nJ. Doe". With no description, the credit alone
		// is used.
		if (credit != null && credit.length() > 0) {
			if (description != null) {
				description =
						description.concat(CREDIT_SPACING).concat(credit);
			} else {
				description = credit;
			}
		}

		// The description container is forced visible here; whether anything shows depends on the
		// title and description checks below.
		if(descLayout != null && descLayout.getVisibility() != View.VISIBLE) {
			descLayout.setVisibility(View.VISIBLE);
		}
		boolean anyVisible = false;
		if (title != null && title.length() != 0) {
			anyVisible = true;
			titleText.setText(title);
			titleText.setVisibility(View.VISIBLE);
		} else {
			titleText.setVisibility(View.GONE);
		}
		// Because the credit was merged into the description, a credit alone still makes the
		// description visible.
		if (description != null && description.length() != 0) {
			anyVisible = true;
			contentText.setText(description);
			contentText.setVisibility(View.VISIBLE);
		} else {
			contentText.setVisibility(View.GONE);
		}
		mDescriptionVisible = anyVisible;
		// With neither a title nor a description, the whole footer starts hidden.
		if(!mDescriptionVisible) {
			mFooterLayout.setVisibility(View.GONE);
		}

		return result;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Timber.d("onPause");
		if (mMediaItem != null) {
			mMediaItem.getOrder();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Timber.d("onPause");
		if (mMediaItem != null) {
			mMediaItem.getOrder();
		}
	}

	/**
	 * Null until onCreateView has read the arguments.
	 */
	public MediaItem getMediaItem() {
		return mMediaItem;
	}

	private void toggleFooter() {
		// Taps that arrive while a slide is running are ignored, so two animations never overlap.
		if(!isAnimating) {
			if(mFooterLayout.getVisibility() == View.VISIBLE) {
				hideFooter();
			} else {
				showFooter();
			}
		}
	}

	private void showFooter() {
		try {
			// Any exception, for example when getActivity returns null after detaching, is printed
			// and the footer stays in its current state.
			Animation anim = AnimationUtils.loadAnimation(getActivity().getApplicationContext(),
					R.anim.gallery_footer_slidein);
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					// The footer becomes visible as soon as the slide-in starts, so the animation
					// can be seen. The flag is cleared at the start too, so a tap during the
					// slide-in is accepted.
					mFooterLayout.setVisibility(View.VISIBLE);
					isAnimating = false;
				}

				@Override
				public void onAnimationEnd(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}
			});
			// The flag is set before the animation starts so toggleFooter rejects taps from this
			// point on.
			isAnimating = true;
			mFooterLayout.startAnimation(anim);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void hideFooter() {
		try {
			Animation anim = AnimationUtils.loadAnimation(getActivity().getApplicationContext(),
					R.anim.gallery_footer_slideout);
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// The footer is hidden only when the slide-out ends, so it stays visible while
					// it animates away; the flag is cleared at the same time.
					mFooterLayout.setVisibility(View.GONE);
					isAnimating = false;
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}
			});
			isAnimating = true;
			mFooterLayout.startAnimation(anim);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
