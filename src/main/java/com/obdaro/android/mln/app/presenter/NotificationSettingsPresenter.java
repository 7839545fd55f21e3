/*
 * Drives the notification settings screen: news alert opt-in, per-location weather alert toggles,
 * and which controls are enabled. User actions change the shared weather `ChannelManager` configs
 * and, when a push token exists, start asynchronous channel subscribe or unsubscribe calls. Those
 * calls are held in the push module's shared subscription container. After each change the
 * presenter rebuilds the location list and the alert-option flag and pushes them to the view.
 * Calls made while no view is attached still change state but skip the view update. `attachView`
 * replays the full state.
 */
package com.obdaro.android.mln.app.presenter;

import com.obdaro.android.mln.app.injection.PushModule;
import com.obdaro.android.mln.app.injection.WeatherModule;
import com.obdaro.mlndata.channels.ChannelManager;
import com.obdaro.mlndata.channels.ContentChannel;
import com.obdaro.mlndata.channels.users.UserChannelConfig;
import com.obdaro.mlndata.channels.utils.ChannelUtils;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.obdaro.mlndata.push.data.v1.PushSubscriptionResponse;
import com.obdaro.mlndata.push.service.ChannelPushService;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.lang.ref.WeakReference;
import java.util.List;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;

import timber.log.Timber;

public class NotificationSettingsPresenter {
  public static final String TAG = NotificationSettingsPresenter.class.getSimpleName();

  /**
   * Weak, so the presenter does not keep a screen alive; it starts out holding null, so updates
   * made before `attachView` only change state.
   */
  private WeakReference<NotificationSettingsView> viewRef;

  private final ChannelManager<WeatherContentChannel> manager;
  private final PushModule pushModule;
  /**
   * Only changed by `setNewsAlertsEnabled`; it is a local flag and sends no push registration
   * itself.
   */
  private boolean didUserOptInNewsPush;
  /**
   * Captured once at construction from the weather module and never updated afterwards.
   */
  private boolean weatherPushEnabled;
  private boolean debugEnabled;

  public NotificationSettingsPresenter(final WeatherModule weather,
                                       final PushModule pushModule,
                                       final boolean didUserOptInNewsPush,
                                       final boolean debugEnabled) {
    this.viewRef = new WeakReference<>(null);
    this.manager = weather.getManager();
    this.pushModule = pushModule;
    this.didUserOptInNewsPush = didUserOptInNewsPush;
    this.weatherPushEnabled = weather.isWeatherAlertsEnabled();
    this.debugEnabled = debugEnabled;
  }

  /**
   * Pushes every piece of view state in one pass, so a view reattached after `detatchView` shows
   * changes made while it was away.
   */
  public void attachView(final NotificationSettingsView view) {
    viewRef = new WeakReference<>(view);
    view.setWeatherLocations(createLocationList());
    view.setAlertOptionsEnabled(shouldEnableAlertOption());
    view.setNewsAlertsEnabled(didUserOptInNewsPush);
    view.enableNewsPushSettings(pushModule.doesAppSupportPush());
    view.enableWeatherLocationSettings(shouldEnableWeatherAlertsPushSettings());
  }

  /**
   * Replaces the reference instead of clearing the old one, so a view held elsewhere is
   * unaffected.
   */
  public void detatchView() {
    this.viewRef = new WeakReference<>(null);
  }

  public void addLocation(final WeatherContentChannel loc) {
    // enabling push for the new location if the channel makes it available
    final UserChannelConfig config;
    // Only channels that offer push get user push turned on and a subscribe request; other
    // channels are added with the default config and nothing is sent to the server.
    if (loc.isPushEnabled()) {
      config = new UserChannelConfig.Builder()
              .setUserPush(true)
              .build();
      // The subscribe call returns at once; its result is only logged, and the config below is
      // stored whatever the server answers.
      updateChannelRegistration(loc, true);
    } else {
      config = UserChannelConfig.DEFAULT;
    }
    // must add the location to system regardless of push status
    this.manager.setChannelConfig(loc, config);

    NotificationSettingsView view = viewRef.get();
    if (view != null) {
      view.setWeatherLocations(createLocationList());
      view.setAlertOptionsEnabled(shouldEnableAlertOption());
    }
  }

  public void setNewsAlertsEnabled(final boolean userHasOptedIn) {
    this.didUserOptInNewsPush = userHasOptedIn;
    NotificationSettingsView view = viewRef.get();
    if (view != null) {
      view.setNewsAlertsEnabled(userHasOptedIn);
      view.setAlertOptionsEnabled(shouldEnableAlertOption());
    }
  }

  /**
   * Starts from the channel's existing config so its other settings survive, and then sends a
   * subscribe request when enabling or an unsubscribe request when disabling.
   */
  public void setUserNotification(final String channelId, boolean enabled) {
    final WeatherContentChannel channel = this.manager.getChannel(channelId);
    final UserChannelConfig newConfig = this.manager.getConfig(channelId)
            .newBuilder()
            .setUserPush(enabled)
            .build();
    this.manager.setChannelConfig(channel, newConfig);
    updateChannelRegistration(channel, enabled);

    NotificationSettingsView view = viewRef.get();
    if (view != null) {
      view.setWeatherLocations(createLocationList());
      view.setAlertOptionsEnabled(shouldEnableAlertOption());
    }
  }

  /**
   * Makes one immutable row per managed channel. Each row pairs the channel's own push capability
   * with the user's stored choice, so the view can tell "not offered" apart from "turned off".
   */
  private List<WeatherAlertLocation> createLocationList() {
    final ImmutableList.Builder<WeatherAlertLocation> builder = ImmutableList.builder();
    for (WeatherContentChannel location : manager.getAllChannels()) {
      final UserChannelConfig config = manager.getConfig(location.getChannelId());

      String channelDisplayName = getChannelDisplayName(location);
      WeatherAlertLocation alertLoc = new WeatherAlertLocation(
              location.getChannelId(),
              channelDisplayName,
              location.isPushEnabled(),
              config.isUserPush()
      );
      builder.add(alertLoc);
    }

    return builder.build();
  }

  private String getChannelDisplayName(WeatherContentChannel channel) {
    final String displayName;

    // With debug on, a channel named "Home" with id "42" shows as "Home (42)"; otherwise just
    // "Home".
    if (debugEnabled) {
      displayName = channel.getName() + " (" + channel.getChannelId() + ")";
    } else {
      displayName = channel.getName();
    }

    return displayName;
  }

  /**
   * True if the user opted into news and the app supports push, or if any channel has user push
   * on. For example, news opted in but no push subcategories, and no channel opted in, gives
   * false.
   */
  private boolean shouldEnableAlertOption() {
    return (this.didUserOptInNewsPush && this.pushModule.doesAppSupportPush())
            || ChannelUtils.anyChannelHasPushOptedIn(this.manager);
  }

  private boolean shouldEnableWeatherAlertsPushSettings() {
    // Enabled either by the module flag or by an existing channel opt-in, so a user who already
    // opted in can still switch it off.
    return this.weatherPushEnabled || ChannelUtils.anyChannelHasPushOptedIn(this.manager);
  }

  /**
   * Without a push token it does nothing, and local configs may then differ from server
   * registrations.
   */
  private void updateChannelRegistration(final ContentChannel channel, final boolean enableAlerts) {
    ChannelPushService pushService = pushModule.getChannelPushService();
    Optional<String> gcmToken = pushModule.getGcmPushToken();

    if (gcmToken.isPresent()) {
      final String registrationId = gcmToken.get();
      final Observable<PushSubscriptionResponse> obsspr;

      if (enableAlerts) {
        obsspr = pushService.subscribeToChannel(registrationId, channel.getChannelId());
      } else {
        obsspr = pushService.unsubscribeToChannel(registrationId, channel.getChannelId());
      }

      // The callbacks only log the outcome; the view is not updated on success or failure.
      Subscription pushServiceSubscription = obsspr.subscribe(new Action1<PushSubscriptionResponse>() {
                                                                @Override
                                                                public void call(final PushSubscriptionResponse pushSubscriptionResponse) {
                                                                  Timber.i(
                                                                          "Channel Push for %s (%s) subscribed = %b",
                                                                          channel.getName(),
                                                                          channel.getChannelId(),
                                                                          pushSubscriptionResponse.getSubscribed()
                                                                  );
                                                                }
                                                              }, new Action1<Throwable>() {
                                                                @Override
                                                                public void call(Throwable throwable) {
                                                                  Timber.e(
                                                                          "Failed to %s from channel %s (%s)",
                                                                          (enableAlerts ? "subscribe" : "unsubscribe"),
                                                                          channel.getName(),
                                                                          channel.getChannelId()
                                                                  );
                                                                }
                                                              }
      );
      // Kept in the shared container, so whoever owns the push module can end pending requests
      // together.
      pushModule.getBackgroundPushSub().add(pushServiceSubscription);

    }
  }

  /**
   * Implemented by the screen. The presenter calls these only through `attachView` or an update
   * made while the weak reference still holds a view.
   */
  public interface NotificationSettingsView {
    void setAlertOptionsEnabled(final boolean enabled);

    void setNewsAlertsEnabled(final boolean enabled);

    void setWeatherLocations(final List<WeatherAlertLocation> locations);

    void enableNewsPushSettings(boolean hasAppPushSupport);

    void enableWeatherLocationSettings(boolean enableWeather);
  }

  /**
   * Immutable row for one weather location. `pushEnabled` says whether the channel offers push,
   * and `userPush` says whether the user turned it on.
   */
  public static class
          WeatherAlertLocation {
    private final String name;
    private final String channelId;
    private final boolean pushEnabled;
    private final boolean userPush;

    /**
     * The arguments come channel id first, then name, which differs from the field order.
     */
    public WeatherAlertLocation(final String channelId,
                                final String name,
                                final boolean channelHasPushEnabled,
                                boolean userOptedForPush) {
      this.channelId = channelId;
      this.name = name;
      this.pushEnabled = channelHasPushEnabled;
      this.userPush = userOptedForPush;
    }

    public String getChannelId() {
      return channelId;
    }

    public String getName() {
      return name;
    }

    public boolean isPushEnabled() {
      return pushEnabled;
    }

    public boolean isUserPush() {
      return userPush;
    }
  }
}
