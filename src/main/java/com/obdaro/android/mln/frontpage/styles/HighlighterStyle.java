/*
 * Highlighter layout: a wide item for the first category slot and tiles for all later slots, with
 * weather at slot 3 and the ad at slot 1.
 */
package com.obdaro.android.mln.frontpage.styles;

import com.obdaro.android.mln.frontpage.items.CategoryClickableItem;
import com.obdaro.android.mln.frontpage.items.TileCategoryClickableItem;
import com.obdaro.android.mln.frontpage.items.WideCategoryClickableItem;
import com.obdaro.mlndata.content.Category;
import com.google.common.base.Optional;

public class HighlighterStyle extends PaddedStyle {

	public HighlighterStyle() {
	}

	@Override
	public int getWeatherSlot( ) {
		return 3;
	}

	@Override
	public boolean allowsFrontpageAd( ) {
		return true;
	}

	@Override
	public int getAdSlot( ) {
		return 1;
	}

	@Override
	public Optional<CategoryClickableItem> generateCategoryItemForSlot(
	        Category category,
	        int slot) {
		CategoryClickableItem item;
		// Only slot 0 is wide; for example, slot 2 becomes a tile. Both branches assign an item,
		// so the Optional is always present.
		if ( slot == 0 ) {
			item = new WideCategoryClickableItem(category);
		} else {
			item = new TileCategoryClickableItem(category);
		}
		return Optional.fromNullable(item);
	}
}
