/*
 * Front-page layout that puts a featured-stories header above the category list, with weather at
 * slot 4, the ad at slot 0 and tiles for every slot after the first. The one featured item built
 * at construction serves two roles. configureListView adds its view as the list header, and
 * getContentAwareItem points that same object at a subcategory and hands it out. So whatever
 * subcategory the controller is given is what the header shows.
 */
package com.obdaro.android.mln.frontpage.styles;

import android.content.Context;
import android.widget.ListView;

import com.obdaro.android.mln.frontpage.ContentAwareController;
import com.obdaro.android.mln.frontpage.FrontPageFeaturedStoriesItem;
import com.obdaro.android.mln.frontpage.items.CategoryClickableItem;
import com.obdaro.android.mln.frontpage.items.TileCategoryClickableItem;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.SubcategoryType;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.List;

public class FeaturedStoriesStyle extends PaddedStyle {

	/**
	 * Created once and never replaced, so the header view and the content-aware item are always
	 * the same object.
	 */
	private final FrontPageFeaturedStoriesItem mFeaturedItem;

	public FeaturedStoriesStyle() {
		mFeaturedItem = new FrontPageFeaturedStoriesItem();
	}

	@Override
	public int getWeatherSlot( ) {
		return 4;
	}

	@Override
	public int getAdSlot( ) {
		return 0;
	}

	@Override
	public boolean allowsFrontpageAd( ) {
		return true;
	}

	@Override
	public Optional<CategoryClickableItem> generateCategoryItemForSlot(
	        Category category,
	        int slot) {
		CategoryClickableItem item = null;
		// Slot 0 gets no category item, so the result is absent; slot 1 or higher gets a tile.
		if ( slot > 0 ) {
			item = new TileCategoryClickableItem(category);
		}
		return Optional.fromNullable(item);
	}

	@Override
	public void configureListView( ListView listView ) {
		super.configureListView(listView);
		Context context = listView.getContext();

		listView.addHeaderView(mFeaturedItem.getView(context));
	}

	@Override
	public Optional<ContentAwareController.Item> getContentAwareItem(
	        List<Category> categories) {
		// An empty list throws IllegalStateException, because only the first category is used.
		Preconditions.checkState(!categories.isEmpty(),
		        "Attempting to create content aware item without a category");
		Category category = categories.get(0);
		// Use the first article subcategory, falling back to the first subcategory
		List<Subcategory> subcategories = category.getSubcategories();
		// This is the fallback when no article subcategory is found; the category must have at
		// least one subcategory, or get(0) throws.
		Subcategory targetSub = subcategories.get(0);
		for ( Subcategory sub : subcategories ) {
			SubcategoryType subcategoryType = sub.getSubcategoryType();
			// The first ARTICLE_STREAM or ARTICLE subcategory wins; the break stops any later
			// match from replacing it.
			if ( SubcategoryType.ARTICLE_STREAM.equals(subcategoryType) ||
			     SubcategoryType.ARTICLE.equals(subcategoryType)
					) {
				targetSub = sub;
				break;
			}
		}

		mFeaturedItem.setSubcategory(targetSub);
		// The field is never null, so the result is always present; the cast only widens the
		// Optional's type.
		return Optional.fromNullable((ContentAwareController.Item) mFeaturedItem);
	}
}
