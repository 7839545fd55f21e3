/*
 * Activity that pages through the images of one article. The article id and starting page come
 * from the launching intent, and a saved page position takes precedence on re-creation. When the
 * base activity reports content via onContentAvailable, the activity finds the article by guid. If
 * that article has an image, it builds a GalleryFragmentPagerAdapter over the article's image
 * media and opens the pager at the starting position. It also records an image-screen event for
 * the current category and subcategory.
 */
package com.obdaro.android.mln.gallery;

import android.content.Intent;
import android.os.Bundle;
import androidx.viewpager.widget.ViewPager;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.articles.ArticleViewBaseActivity;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.session.events.Event;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.impl.MediaItem;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class ViewImageGalleryActivity extends ArticleViewBaseActivity implements ViewPager.OnPageChangeListener {
	private static final String TAG = ViewImageGalleryActivity.class.getSimpleName();
	private static final String CREDIT_SPACING = "\n\n";
	public static final String EXTRA_ARTICLE_ID = TAG + ".EXTRA_ARTICLE_ID";
	public static final String EXTRA_ITEM_POSITION = TAG + ".EXTRA_ITEM_POSITION";
	/**
	 * Bundle key holding the pager's current page across re-creation.
	 */
	private static final String SS_CURRENT_POSITION = TAG + ".SS_CURRENT_POSITION";

	private ZoomableImageViewPager mGalleryPager;
	private GalleryFragmentPagerAdapter mGalleryPagerAdapter;

	private int initialPosition = 0;
	private String mArticleId = null;
	private Article mArticle = null;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// If the base class already ended the activity, no layout is set up.
		if (isFinishing()) {
			return;
		}

		Intent data = getIntent();
		if (data == null) {
			finish();
		} else {
			mArticleId = data.getStringExtra(EXTRA_ARTICLE_ID);
			// Defaults to page 0 when the intent has no position extra.
			initialPosition = data.getIntExtra(EXTRA_ITEM_POSITION, 0);
		}

		// A saved position overrides the one from the intent, so re-creation returns to the page
		// last shown.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(SS_CURRENT_POSITION)) {
				initialPosition = savedInstanceState.getInt(SS_CURRENT_POSITION);
			}
		}

		// A null or empty article id ends the activity, since no article could ever match it.
		if(Strings.isNullOrEmpty(mArticleId) ) {
			finish();
		}

		setContentView(R.layout.gallery_pager);
		mGalleryPager = (ZoomableImageViewPager) findViewById(R.id.galleryPager);
		mGalleryPager.addOnPageChangeListener(this);
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mGalleryPager != null) {
			mGalleryPager.removeOnPageChangeListener(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mGalleryPager != null) {
			// Only saved once the pager exists.
			outState.putInt(SS_CURRENT_POSITION, mGalleryPager.getCurrentItem());
		}
	}

	@Override
	public void onContentAvailable() {
		List<Article> articles = getArticles();
		// The loop does not break, so if several articles share the guid and have images, the last
		// one wins.
		for( Article article : articles )
			if( Objects.equal( article.getGuid(), mArticleId )
					&& article.hasImage() ){
				mArticle = article;
			}

		if(mArticle != null && mArticle.hasImage() ) {
			setupMediaItems(mArticle.getMedia(MediaItem.MediaType.IMAGE));
			MLNSession session = getSession();
			Event evt = session.getEventFactory().createImageScreenEvent(
					getCategory(), getSubcategory(), mArticle.getGuid());
			session.recordEvent(evt);
		}
	}

	protected void setupMediaItems(final Iterable<MediaItem> mediaItems) {
		// Ad preparation runs before the adapter is built; the adapter's mixer is the one that
		// inserts ads into the pages.
		preparedForAds();
		mGalleryPagerAdapter = new GalleryFragmentPagerAdapter(
				getFragmentManager(),
				this,
				getCategory(),
				getSubcategory(),
				ImmutableList.copyOf(mediaItems),
				initialPosition);

		mGalleryPager.setAdapter(mGalleryPagerAdapter);
		// The page is selected after setAdapter, so the index is resolved against the new
		// adapter's count.
		mGalleryPager.setCurrentItem( initialPosition );

	}




	/**
	 * These page-change callbacks are registered in onCreate but take no action.
	 */
	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}
	@Override
	public void onPageScrollStateChanged(int arg0) {
	}
	@Override
	public void onPageSelected(int arg0) {
	}
}
