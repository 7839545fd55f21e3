/*
 * Event recorder that runs the base class's activity start and stop handling and then logs each
 * activity through Timber. It logs any event that is a QuantcastEvent and ignores all others. The
 * constructor stores the API key and writes a setup message to the debug log.
 */
package com.obdaro.android.mln.session.quantcast.analytics;

import android.app.Activity;

import com.obdaro.android.mln.session.events.BaseEventRecorder;
import com.obdaro.android.mln.session.events.Event;

import timber.log.Timber;

public class QuantcastAnalyticsRecorder extends BaseEventRecorder {

	private String mApiKey;
	private final String mNetworkCode = "QUANTCAST_NETWORK_CODE";

	public QuantcastAnalyticsRecorder(final String apiKey) {
		super();
		mApiKey = apiKey;
		Timber.d("Quantcast is setup.");
	}

	@Override
	public void onActivityStarted(Activity activity) {
		super.onActivityStarted(activity);
		Timber.d("onActivityStarted: " + activity.toString());
	}

	@Override
	public void onActivityStopped(Activity activity) {
		super.onActivityStopped(activity);
		Timber.d("onActivityStopped: " + activity.toString());
	}

	@Override
	public void onEvent(Event e) {
		if (e instanceof QuantcastEvent) {
			Timber.d("onEvent: " + e.toString());
		}
	}
}
