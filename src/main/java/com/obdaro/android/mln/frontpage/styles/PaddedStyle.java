package com.obdaro.android.mln.frontpage.styles;

import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.obdaro.android.mln.R;

/**
 * A style that keeps a gap around the list and between its rows and items, all of
 * {@code R.dimen.frontpage_padding}.
 */
public abstract class PaddedStyle extends FrontPageStyle {

	@Override
	public void configureListView( ListView listView ) {
		// Base settings come first, so the padding here overrides them.
		super.configureListView(listView);
		Resources resources = listView.getResources();
		int padding = resources.getDimensionPixelSize(R.dimen.frontpage_padding);
		listView.setPadding(padding, padding, padding, padding);
		// Rows scroll through the padding instead of being cut off at its edge.
		listView.setClipToPadding(false);
		// A transparent divider the height of the padding makes the gap between rows match the gap
		// at the list's edges.
		listView.setDivider(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		listView.setDividerHeight(padding);
	}

	@Override
	public void configureItemRowView( LinearLayout viewGroup ) {
		super.configureItemRowView(viewGroup);
		viewGroup.setDividerDrawable(viewGroup.getResources().getDrawable(R.drawable.frontpage_item_gap, null));
		// Dividers go only between items, since the list padding already covers the outer edges.
		viewGroup.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
	}
}
