/*
 * Pager adapter whose pages come from an InterstitialItemMixer, which mixes gallery media items
 * with interstitial ads. The adapter passes the mixer two binders: one turns a media item into an
 * image fragment, the other turns an ad into an ad fragment. Count, items, ids and positions are
 * all read from the mixer. When the mixer reports a new mix, the adapter posts work to its
 * handler. That work places the on-deck ad and then tells the pager its data changed.
 */
package com.obdaro.android.mln.gallery;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.obdaro.android.ReorderableFragmentStatePagerAdapter;
import com.obdaro.android.mln.ads.adagogo.AdagogoAd;
import com.obdaro.android.mln.articles.InterstitialItemMixer;
import com.obdaro.android.mln.articles.web.InterstitialAdFragment;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.impl.MediaItem;
import com.google.common.base.Function;

import java.util.List;

import javax.annotation.Nullable;

public class GalleryFragmentPagerAdapter extends ReorderableFragmentStatePagerAdapter
		implements InterstitialItemMixer.MixUpdateCallback {

	private InterstitialItemMixer<MediaItem> mMix;
	private Handler mHandler;
	private int mStartPosition;

	public GalleryFragmentPagerAdapter(FragmentManager fm, Context ctx, Category category,
									   Subcategory subcategory, List<MediaItem> mediaItems,
									   int startingPosition) {
		super(fm);
		// Builds a Fragment from a MediaItem.
		Function<Object, Fragment> itemFragmentBinder = new Function<Object, Fragment>() {
			@Nullable
			@Override
			public Fragment apply(@Nullable Object input) {
				Fragment f = new ImageGalleryFragment();
				Bundle args = new Bundle();
				// The mixer hands items over as Object; anything that is not a MediaItem throws
				// ClassCastException here.
				args.putSerializable(ImageGalleryFragment.ARG_MEDIA_ITEM, (MediaItem) input);
				f.setArguments(args);

				return f;
			}
		};

		// Builds a Fragment from an ad.
		Function<AdagogoAd, Fragment> adFragmentBinder = new Function<AdagogoAd, Fragment>() {
			@Nullable
			@Override
			public Fragment apply(@Nullable AdagogoAd input) {
				return InterstitialAdFragment.newInstance(input);
			}
		};

		// The mixer receives this adapter as its update callback, so onMixUpdated is called by the
		// mixer.
		mMix = new InterstitialItemMixer<>(ctx, category.getId(), category.getName(),
										   subcategory.getId(), subcategory.getName(), mediaItems,
										   this, itemFragmentBinder, adFragmentBinder);
		// A Handler built with no arguments uses the looper of the thread running this
		// constructor, so posted work runs on that thread.
		mHandler = new Handler();
		mStartPosition = startingPosition;

		// init runs last, after the mixer, handler and start position are assigned.
		super.init();
	}

	@Override
	public void beforeMixUpdate() {

	}

	@Override
	public void onMixUpdated() {
		// Place the on-deck ad and refresh the pager on the main thread.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// The on-deck ad is placed before notifyDataSetChanged, so the pager re-reads the
				// count and positions with that ad already included.
				mMix.placeOnDeckAd();
				notifyDataSetChanged();
			}
		});
	}

	@Override
	public Fragment getItem(int position) {
		return mMix.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return mMix.getItemId(position);
	}

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE, the answer for any other kind of object, tells the pager to drop that
		// fragment.
		int answer = POSITION_NONE;
		if(object instanceof ImageGalleryFragment) {
			MediaItem mediaItem = ((ImageGalleryFragment) object).getMediaItem();
			// Image and ad pages are looked up by their content in the mixer, so a page keeps its
			// fragment when the mix reorders it.
			answer = mMix.getItemPosition(mediaItem);
		} else if(object instanceof InterstitialAdFragment) {
			AdagogoAd ad = ((InterstitialAdFragment) object).getAd();
			answer = mMix.getItemPosition(ad);
		}
		return answer;
	}

	@Override
	public int getCount() {
		return mMix.getCount();
	}

}
