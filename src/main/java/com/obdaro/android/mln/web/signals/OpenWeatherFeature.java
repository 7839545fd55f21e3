/*
 * Open signal for a weather feature screen, built from a uri's query parameters. fromUri needs a
 * channel parameter and a type parameter that names a WeatherFragmentActivity.Feature constant
 * after upper-casing; otherwise it logs a warning and returns null. getIntent opens the weather
 * activity for that feature and channel, and handleIntent starts it.
 */
package com.obdaro.android.mln.web.signals;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.obdaro.android.ui.weather.view.activities.WeatherFragmentActivity;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Subcategory;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import timber.log.Timber;

public class OpenWeatherFeature extends OpenSignal {

	private static final String PARAM_CHANNEL = "channel";
	private static final String PARAM_TYPE = "type";

	private final String channelId;
	private final WeatherFragmentActivity.Feature requestedFeature;

	public static OpenWeatherFeature fromUri(Uri uri) {
		OpenWeatherFeature signal = null;
		if (uri != null) {
			String channelId = uri.getQueryParameter(PARAM_CHANNEL);
			String featureType = uri.getQueryParameter(PARAM_TYPE);
			WeatherFragmentActivity.Feature requestedFeature = null;
			if (featureType != null) {
				try {
					// Upper-casing makes the match case-insensitive, so "foo" and "FOO" both look
					// up constant FOO. valueOf throws IllegalArgumentException for an unknown
					// name, and the catch turns that into a null feature instead of a crash.
					requestedFeature = WeatherFragmentActivity.Feature.valueOf(featureType.toUpperCase());
				} catch (IllegalArgumentException e) {
					Timber.w("Unable to create OpenWeatherFeature signal for unknown feature %s", featureType);
				}
			}
			if (requestedFeature != null && channelId != null) {
				signal = new OpenWeatherFeature(requestedFeature, channelId);
			}
		}
		// Reached for a null uri, a missing or unknown type, or a missing channel; an unknown type
		// therefore logs two warnings.
		if (signal == null) {
			Timber.w("Unable to get OpenWeatherFeature from uri %s", uri);
		}
		return signal;
	}

	/**
	 * Private, so fromUri is the only way to build a signal, and that path never passes a null
	 * feature or channel.
	 */
	private OpenWeatherFeature(WeatherFragmentActivity.Feature requestedFeature,
							   String channelId) {
		this.requestedFeature = requestedFeature;
		this.channelId = channelId;
	}

	@Override
	public Optional<Intent> getIntent(Context context, Subcategory subcategory, Article article, ImmutableList<Article> similarArticles) {
		return Optional.of(WeatherFragmentActivity.Companion.newIntent(context, requestedFeature, channelId));
	}

	@Override
	public void handleIntent(Context context, Intent intent) {
		context.startActivity(intent);
	}
}
