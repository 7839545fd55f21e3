/*
 * Default tiles layout: every category slot is a tile, with weather at slot 4 and the front-page
 * ad at slot 2.
 */
package com.obdaro.android.mln.frontpage.styles;

import com.obdaro.android.mln.frontpage.items.CategoryClickableItem;
import com.obdaro.android.mln.frontpage.items.TileCategoryClickableItem;
import com.obdaro.mlndata.content.Category;
import com.google.common.base.Optional;

public class TilesStyle extends PaddedStyle {

	public TilesStyle() {
	}

	@Override
	public int getWeatherSlot( ) {
		return 4;
	}

	@Override
	public int getAdSlot( ) {
		return 2;
	}

	@Override
	public boolean allowsFrontpageAd( ) {
		return true;
	}

	@Override
	public Optional<CategoryClickableItem> generateCategoryItemForSlot(
	        Category category,
	        int slot) {
		CategoryClickableItem item = new TileCategoryClickableItem(category);
		return Optional.fromNullable(item);
	}
}
