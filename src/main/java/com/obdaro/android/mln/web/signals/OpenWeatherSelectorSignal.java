/*
 * Open signal that ignores its content arguments and always yields an intent for the weather
 * channel selection screen. handleIntent starts that intent on the given context.
 */
package com.obdaro.android.mln.web.signals;

import android.content.Context;
import android.content.Intent;

import com.obdaro.android.ui.weather.view.activities.ChannelSelectionActivity;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Subcategory;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

public class OpenWeatherSelectorSignal extends OpenSignal {
	@Override
	public Optional<Intent> getIntent(Context context, Subcategory subcategory, Article article, ImmutableList<Article> similarArticles) {
		// The Optional here is always present, whatever subcategory or article is passed in.
		return Optional.of(ChannelSelectionActivity.newIntent(context));
	}

	@Override
	public void handleIntent(Context context, Intent intent) {
		context.startActivity(intent);
	}
}
