/*
 * Bundles the two push registration services, the push token and the push-support flags into one
 * object that presenters read. `create` reads a tester preference right away. It then defers
 * building the services from server settings until subscription, and emits one module for each
 * token that `InstanceIdObservable` produces. Device support is decided by the tester override
 * when one is set, otherwise by whether a token exists. App support is whether any content
 * subcategory has the PUSH type. `backgroundPushSub` is a shared container where other code, such
 * as `NotificationSettingsPresenter`, adds its channel subscribe and unsubscribe subscriptions.
 */
package com.obdaro.android.mln.app.injection;

import android.content.Context;
import android.content.SharedPreferences;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.push.InstanceIdObservable;
import com.obdaro.mlndata.content.ContentRetriever;
import com.obdaro.mlndata.content.SettingRetriever;
import com.obdaro.mlndata.content.SubcategoryType;
import com.obdaro.mlndata.content.util.Categories;
import com.obdaro.mlndata.content.util.Subcategories;
import com.obdaro.mlndata.network.OkNetwork;
import com.obdaro.mlndata.push.service.ChannelPushService;
import com.obdaro.mlndata.push.service.ChannelPushServiceImpl;
import com.obdaro.mlndata.push.service.GeneralPushService;
import com.obdaro.mlndata.push.service.GeneralPushServiceImpl;
import com.obdaro.mlndata.content.util.RxDataUtils;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.FluentIterable;

import rx.Observable;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.subscriptions.CompositeSubscription;

public class PushModule {

  private GeneralPushService generalPushService;
  private ChannelPushService channelPushService;
  /**
   * Absent when the instance-id lookup yields no token; both `doesDeviceSupportPush` and channel
   * registration depend on its presence.
   */
  private Optional<String> gcmPushToken;
  private boolean isAppPushEnabled;
  /**
   * Absent means "decide from the token"; present forces the device-support answer either way.
   */
  private final Optional<Boolean> overrideDeviceSupport;

  /**
   * Created empty in the constructor and never replaced, so every caller of `getBackgroundPushSub`
   * adds to the same container.
   */
  private CompositeSubscription backgroundPushSub;

  /**
   * The tester preference is read eagerly on the calling thread, while the settings lookups and
   * service construction inside `defer` run again for each subscriber.
   */
  public static Observable<PushModule> create(final Context context,
                                              final OkNetwork network,
                                              final ContentRetriever content,
                                              final SettingRetriever settings,
                                              final String appId) {

    final SharedPreferences preferences = MobileLocalNews.getSharedPreferences(context);
    final String value = context.getString(R.string.PREFS_TESTER_DEVICE_PUSH_SUPPORT);
    final String prefValue = preferences.getString(value, null);
    final Optional<Boolean> deviceSupportOverride;
    // Null, empty, the "device" option or any unrecognised value gives absent; only the exact
    // "enabled" or "disabled" strings force true or false.
    if (Strings.isNullOrEmpty(prefValue) || context.getString(R.string.tester_push_support_device).equals(prefValue)) {
      deviceSupportOverride = Optional.absent();
    } else if (context.getString(R.string.tester_push_support_enabled).equals(prefValue)) {
      deviceSupportOverride = Optional.of(true);
    } else if (context.getString(R.string.tester_push_support_disabled).equals(prefValue)) {
      deviceSupportOverride = Optional.of(false);
    } else {
      deviceSupportOverride = Optional.absent();
    }
    final Optional<Boolean> overridePushSupport = deviceSupportOverride;

    return Observable.defer(new Func0<Observable<PushModule>>() {
      @Override
      public Observable<PushModule> call() {
        // `Optional.get` throws if this setting is missing; the same holds for the two setting
        // lookups below.
        String pushRegUrl = settings.getSettingForKey("PUSH_REGISTRATION_URL").get();
        GeneralPushService generalPushService = new GeneralPushServiceImpl(
                network, pushRegUrl, appId
        );

        String channelPushHostname = settings.getSettingForKey("PUSH_CHANNEL_REGISTRATION_HOST").get();
        ChannelPushService channelPushService = new ChannelPushServiceImpl(
                network, channelPushHostname, appId
        );

        String senderId = settings.getSettingForKey("ANDROID_PUSH_PROJECT_ID").get();
        // Flattens every category into its subcategories and stops at the first PUSH-typed one. No
        // categories, or categories with no push subcategory, give false.
        final boolean appPushNotificationsEnabled = FluentIterable.from(content.getCategories())
                .transformAndConcat(Categories.TO_SUBCATS)
                .anyMatch(
                        RxDataUtils.filterAsPredicate(
                                Subcategories.getTypeFilter(SubcategoryType.PUSH)
                        )
                );

        // Each token the instance-id observable emits becomes a new module that shares the
        // services and flags built above.
        return InstanceIdObservable.create(context, senderId)
                .map(new Func1<Optional<String>, PushModule>() {
                  @Override
                  public PushModule call(Optional<String> token) {
                    return new PushModule(
                            generalPushService,
                            channelPushService,
                            token,
                            appPushNotificationsEnabled,
                            overridePushSupport
                    );
                  }
                });
      }
    });
  }

  protected PushModule(GeneralPushService generalPushService,
                       ChannelPushService channelPushService,
                       Optional<String> gcmPushToken,
                       boolean appPushEnabled,
                       Optional<Boolean> overrideDeviceSupport) {
    this.generalPushService = generalPushService;
    this.channelPushService = channelPushService;
    this.gcmPushToken = gcmPushToken;
    this.isAppPushEnabled = appPushEnabled;
    this.overrideDeviceSupport = overrideDeviceSupport;

    this.backgroundPushSub = new CompositeSubscription();
  }

  public GeneralPushService getGeneralPushService() {
    return generalPushService;
  }

  public ChannelPushService getChannelPushService() {
    return channelPushService;
  }

  public Optional<String> getGcmPushToken() {
    return gcmPushToken;
  }

  public CompositeSubscription getBackgroundPushSub() {
    return backgroundPushSub;
  }

  public boolean doesDeviceSupportPush() {
    // Examples: override absent and token present gives true; override false gives false even with
    // a token; override true gives true with no token.
    return overrideDeviceSupport.or(getGcmPushToken().isPresent());
  }

  public boolean doesAppSupportPush() {
    return isAppPushEnabled;
  }
}
