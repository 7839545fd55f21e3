package com.obdaro.android.mln.application.loading;

import android.content.Context;
import android.content.SharedPreferences;

import com.obdaro.android.di.PushModule;
import com.obdaro.android.domain.loading.LoadingResult;
import com.obdaro.android.mln.application.Persistence;
import com.obdaro.android.ui.application.ModuleManager;
import com.obdaro.android.ui.utils.ElapsedTime;
import com.obdaro.mlndata.channels.ChannelManager;
import com.obdaro.mlndata.channels.PushManager;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.obdaro.mlndata.content.SettingRetriever;
import com.google.common.base.Optional;

import java.lang.ref.WeakReference;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.functions.Func1;

import timber.log.Timber;

/**
 * Starts push registration in the background and returns at once, so loading never waits on the
 * push service. The push manager sends the device's whole push state (token, push on or off,
 * topics and weather channels) in one registration, which stands for the older breaking-news and
 * per-channel subscribe calls.
 */
public class PushRegistoryLoader implements Func0<Observable<LoadingResult>> {
  public static final String TAG = PushRegistoryLoader.class.getSimpleName();
  private final WeakReference<Context> wAppContext;
  private final SharedPreferences prefs;
  private final SettingRetriever settings;

  public static Observable<LoadingResult> create(Context context, SharedPreferences prefs,
                                                 SettingRetriever settings) {
    // Only the application context is kept, which outlives the calling activity.
    return Observable.defer(new PushRegistoryLoader(context.getApplicationContext(), prefs,
                                                    settings));
  }

  private PushRegistoryLoader(Context context, SharedPreferences prefs,
                              SettingRetriever settings) {
    wAppContext = new WeakReference<Context>(context);
    this.prefs = prefs;
    this.settings = settings;
  }

  @Override
  public Observable<LoadingResult> call() {
    final long startMs = ElapsedTime.INSTANCE.getTime();
    Timber.d("Starting push registry loading at %s", startMs);

    // The push module must already exist before this runs; a missing module throws here.
    PushModule pushModule = ModuleManager.INSTANCE.getPushModule();
    final Optional<String> tokenOptional = pushModule.getFcmPushToken();

    LoadingResult result;
    // Registration runs only when the device and the app both support push and a token is present;
    // otherwise a skip result is returned.
    if (pushModule.doesDeviceSupportPush() && pushModule.doesAppSupportPush() &&
        tokenOptional.isPresent()) {
      PushManager pushManager = pushModule.getPushManager();
      // The deferred unregister requests are read before they are cleared below.
      Iterable<String> unregisterChannels = Persistence.getDeferredUnregisterRequests(prefs);
      cleanupDeferredChannelRemoval(pushManager.getWeatherManager(), unregisterChannels);
      Persistence.clearDeferredUnregisterRequests(prefs);

      // The first answer of the push service to this registration is only logged.
      pushManager.observeUpdates()
                 .filter(new Func1<PushManager.UpdateResult, Boolean>() {
                   @Override
                   public Boolean call(PushManager.UpdateResult update) {
                     return update.getState() != PushManager.UpdateResult.State.REQUESTING;
                   }
                 })
                 .first()
                 .subscribe(new Action1<PushManager.UpdateResult>() {
                   @Override
                   public void call(PushManager.UpdateResult update) {
                     if (update.getState() == PushManager.UpdateResult.State.SUCCESS) {
                       Timber.d("Push registration is now complete");
                     } else {
                       Timber.d(update.getError(), "Push error");
                     }
                   }
                 });
      pushManager.forceUpdate();

      // This result reports only that registration started, not that it finished.
      result = new LoadingResult(TAG + " started background push registration", startMs);

    } else {
      result = new LoadingResult(TAG + " skipping push registration", startMs);
    }

    return Observable.just(result);
  }

  /**
   * Drops the subscription of each stored weather channel that the manager still tracks.
   */
  private void cleanupDeferredChannelRemoval(ChannelManager.Mutable<WeatherContentChannel> manager,
                                             Iterable<String> deferredUnregisterRequests) {
    for (String channelId : deferredUnregisterRequests) {
      Timber.d("Weather Push wx cleanup %s", channelId);
      manager.setSubscribed(channelId, false);
    }
  }
}
