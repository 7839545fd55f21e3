/*
 * Base type for front-page layout styles, plus a factory that picks one by name. The name comes
 * from the advanced-settings override in preferences if there is one. Otherwise it comes from the
 * "FRONT_PAGE_STYLE" setting, or "tiles" when that setting is absent. Each style supplies the
 * weather slot, the ad slot, whether a front-page ad is allowed, and the clickable item for a
 * category at a slot. The content-aware item and the two view-configuration hooks do nothing
 * unless a style overrides them.
 */
package com.obdaro.android.mln.frontpage.styles;

import android.content.SharedPreferences;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.obdaro.android.mln.frontpage.ContentAwareController;
import com.obdaro.android.mln.frontpage.items.CategoryClickableItem;
import com.obdaro.android.ui.test.view.fragment.AdvancedSettingsFragment;
import com.obdaro.mlndata.content.SettingRetriever;
import com.obdaro.mlndata.content.Category;
import com.google.common.base.Optional;

import java.util.List;

public abstract class FrontPageStyle {
	/**
	 * These strings are the values the override and the setting are compared against; the
	 * comparison is case-sensitive.
	 */
	public static final String STYLE_STRIP = "power_strip";
	public static final String STYLE_ARTICLE_LIST = "featured_stories";
	public static final String STYLE_VARIABLE = "the_highlighter";
	public static final String STYLE_DEFAULT = "tiles";

	public static FrontPageStyle getFrontPageStyle(
	        SharedPreferences prefs,
	        SettingRetriever retriever ) {
		Optional<String> override = AdvancedSettingsFragment
		        .getOverrideFrontPageStyleString(prefs);

		String styleName;
		// An override in preferences takes priority over the setting, even when the setting is
		// present.
		if ( override.isPresent() ) {
			styleName = override.get();
		} else {
			// If the setting is missing, "tiles" is used.
			styleName = retriever
			        .getSettingForKey("FRONT_PAGE_STYLE")
			        .or( FrontPageStyle.STYLE_DEFAULT ) ;
		}

		FrontPageStyle frontPageStyle;
		if (STYLE_STRIP.equals(styleName)) {
			frontPageStyle = new StripStyle();
		} else if (STYLE_VARIABLE.equals(styleName)) {
			frontPageStyle = new HighlighterStyle();
		} else if (STYLE_ARTICLE_LIST.equals(styleName)) {
			frontPageStyle = new FeaturedStoriesStyle();
		} else {
			// Any name that matches none of the constants, such as a misspelled one, also falls
			// back to tiles.
			frontPageStyle = new TilesStyle();
		}
		return frontPageStyle;
	}

	public abstract int getWeatherSlot();

	/**
	 * A style that allows no front-page ad returns -1 here, as the strip style does.
	 */
	public abstract int getAdSlot();

	public abstract boolean allowsFrontpageAd();

	public abstract Optional<CategoryClickableItem> generateCategoryItemForSlot(
	        Category category,
	        int slot);

	// TO OVERRIDE, so you don't have to implement if you don't need it
	public Optional<ContentAwareController.Item> getContentAwareItem(
	        List<Category> category) {
		// Absent means the style supplies no content-aware item.
		return Optional.absent();
	}

	public void configureItemRowView( LinearLayout viewGroup ) {
		// Nothing by default
	}

	public void configureListView( ListView listView ) {
		// Nothing by default
		// featured stories uses substyle
	}
}
