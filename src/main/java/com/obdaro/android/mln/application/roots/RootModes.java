/*
 * Decides whether the launch stack needs a welcome screen, asking about push opt-in, weather
 * alerts or both, from module state and stored preferences.
 */
package com.obdaro.android.mln.application.roots;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.obdaro.android.mln.app.activity.WarmWelcomeActivity;
import com.obdaro.android.di.PushModule;
import com.obdaro.android.di.WeatherModule;
import com.obdaro.android.mln.application.Persistence;
import com.obdaro.android.ui.application.ModuleManager;
import com.google.common.base.Optional;

public enum  RootModes {
	/**
	 * An enum with no constants can't be instantiated and serves only as a holder for the static
	 * helper.
	 */
	;
	/**
	 * Reads both modules from ModuleManager, so it needs them to be set up first.
	 */
	public static Optional<Intent> getWelcomeSplashIntent(Context context, SharedPreferences prefs) {
		Optional<Intent> offer = Optional.absent();
		final PushModule pushModule = ModuleManager.INSTANCE.getPushModule();
		final WeatherModule weatherModule = ModuleManager.INSTANCE.getWeatherModule();

		// Push requires both app and device support; without it no welcome is offered.
		final boolean doesPush = pushModule.doesAppSupportPush() && pushModule.doesDeviceSupportPush();
		// Only the stored opt-in status 3 triggers the push welcome.
		final boolean doWelcomePush = doesPush && Persistence.getUserOptInStatus(prefs) == 3;
		final boolean doWelcomeWeather = doesPush && weatherModule.isWeatherAlertsEnabled() && !Persistence.wasUserPromptedForWeather(prefs);

		final Intent welcomeIntent = new Intent(context, WarmWelcomeActivity.class);

		// Example: push supported, status 3 and weather already prompted gives an intent with push
		// true and weather false. If neither flag holds, absent is returned.
		if (doWelcomePush || doWelcomeWeather) {
			welcomeIntent.putExtra(WarmWelcomeActivity.EXTRA_WELCOME_PUSH, doWelcomePush);
			welcomeIntent.putExtra(WarmWelcomeActivity.EXTRA_WELCOME_WEATHER, doWelcomeWeather);
			offer = Optional.of(welcomeIntent);
		}
		return offer;
	}
}
