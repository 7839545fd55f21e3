/*
 * Strip layout: every slot gets a wide category item, weather sits at slot 2, and no front-page ad
 * is shown.
 */
package com.obdaro.android.mln.frontpage.styles;

import com.obdaro.android.mln.frontpage.items.CategoryClickableItem;
import com.obdaro.android.mln.frontpage.items.WideCategoryClickableItem;
import com.obdaro.mlndata.content.Category;
import com.google.common.base.Optional;

public class StripStyle extends PaddedStyle {

	public StripStyle() {
	}

	@Override
	public int getWeatherSlot( ) {
		return 2;
	}

	@Override
	public int getAdSlot( ) {
		// -1 marks that there is no ad slot, which matches allowsFrontpageAd returning false.
		return -1;
	}

	@Override
	public boolean allowsFrontpageAd( ) {
		return false;
	}

	@Override
	public Optional<CategoryClickableItem> generateCategoryItemForSlot(
	        Category category,
	        int slot) {
		CategoryClickableItem item = new WideCategoryClickableItem(category);
		return Optional.fromNullable(item);
	}
}
