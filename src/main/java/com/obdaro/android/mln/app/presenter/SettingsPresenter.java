/*
 * Works out which top-level settings entries the settings screen shows and keeps the temperature
 * unit and debug mode in sync with it. The constructor computes every visibility flag once from
 * the push module, the weather module and server settings. `attachView` then hides the entries
 * that do not apply and pushes the current values. Later changes to units or debug mode update the
 * shared weather state or the local flag whether or not a view is attached.
 */
package com.obdaro.android.mln.app.presenter;

import com.obdaro.android.mln.app.data.CurrentWeatherState;
import com.obdaro.android.mln.app.injection.PushModule;
import com.obdaro.android.mln.app.injection.WeatherModule;
import com.obdaro.mlndata.content.SettingRetriever;
import com.obdaro.mlndata.content.util.RxDataUtils;
import com.obdaro.mlndata.weather.service.WeatherService;
import com.google.common.base.Optional;
import com.google.common.base.Strings;

import java.lang.ref.WeakReference;

public class SettingsPresenter {
  public static final String TAG = SettingsPresenter.class.getSimpleName();

  private CurrentWeatherState state;
  private final boolean isWeatherPresent;
  private final boolean isPushEnabled;
  private final boolean hideDoappBranding;
  private final boolean hideContactSuppport;
  private WeakReference<SettingsView> viewRef;
  private boolean debugMode;

  public SettingsPresenter(final SettingRetriever settings,
                           final PushModule push,
                           final WeatherModule weather,
                           final boolean debugMode) {
    this.viewRef = new WeakReference<>(null);
    this.state = weather.getState();
    this.isWeatherPresent = weather.isWeatherContentPresent();

    // Needs device support plus at least one reason to use push. For example, a device with a
    // token, no push subcategories and weather alerts enabled still shows the entry.
    this.isPushEnabled = push.doesDeviceSupportPush() &&
            (push.doesAppSupportPush() || weather.isWeatherAlertsEnabled());

    // A missing value, or one the boolean converter cannot supply, falls back to showing the
    // branding.
    this.hideDoappBranding = settings.getSettingForKey(
            "HIDE_DOAPP_BRANDING",
            RxDataUtils.STRING_AS_BOOLEAN
    ).or(false);

    Optional<String> supportEmail = settings.getSettingForKey("SUPPORT_EMAIL");
    // An absent or empty support address hides the contact entry.
    this.hideContactSuppport = Strings.isNullOrEmpty(supportEmail.orNull());

    this.debugMode = debugMode;
  }

  /**
   * Only hides entries and never un-hides them, so the view must start with all entries visible.
   * The reference is stored last, after the initial values are pushed.
   */
  public void attachView(final SettingsView view) {
    if (!this.isPushEnabled) {
      view.hidePushPreference();
    }

    if (!isWeatherPresent) {
      view.hideWeatherPreference();
    }

    if (this.hideContactSuppport) {
      view.hideContactSupportPreference();
    }

    view.updateSelectedUnits(state.getTemperatureUnit());
    view.hideDoappBranding(hideDoappBranding);
    view.setDebugMode(this.debugMode);

    viewRef = new WeakReference<>(view);
  }

  public void detatchView() {
    viewRef = new WeakReference<>(null);
  }

  /**
   * Writes to the shared weather state even when no view is attached, so the choice persists and
   * is shown on the next attach.
   */
  public void setWeatherUnits(final WeatherService.Units units) {
    state.setTemperatureUnit(units);
    SettingsView view = viewRef.get();
    if (view != null) {
      view.updateSelectedUnits(units);
    }
  }

  public void setDebugMode(final boolean enableDebugMode) {
    // Setting the same value again is ignored and does not call the view.
    if (this.debugMode != enableDebugMode) {
      this.debugMode = enableDebugMode;
      SettingsView view = viewRef.get();
      if (view != null) {
        view.setDebugMode(this.debugMode);
      }
    }
  }

  public interface SettingsView {
    void updateSelectedUnits(WeatherService.Units unit);

    void hidePushPreference();

    void hideWeatherPreference();

    void hideContactSupportPreference();

    void hideDoappBranding(boolean hide);

    void setDebugMode(boolean enabled);
  }
}
