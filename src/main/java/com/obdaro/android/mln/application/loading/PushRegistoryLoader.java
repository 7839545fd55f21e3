package com.obdaro.android.mln.application.loading;

import android.content.Context;
import android.content.SharedPreferences;

import com.obdaro.android.mln.app.injection.PushModule;
import com.obdaro.android.mln.app.injection.WeatherModule;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.Persistence;
import com.obdaro.mlndata.content.SettingRetriever;
import com.obdaro.mlndata.channels.ChannelManager;
import com.obdaro.mlndata.channels.ContentChannels;
import com.obdaro.mlndata.channels.users.UserChannelConfig;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.obdaro.mlndata.push.data.v0.GeneralSubscriptionResponse;
import com.obdaro.mlndata.push.data.v1.PushSubscriptionResponse;
import com.obdaro.mlndata.push.service.ChannelPushService;
import com.obdaro.mlndata.push.service.GeneralPushService;
import com.google.common.base.Optional;

import java.lang.ref.WeakReference;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.functions.Func1;

import timber.log.Timber;

import static com.obdaro.android.mln.application.loading.LoadingActivity.getElapsedMs;

/**
 * Starts push registration in the background and returns at once, so loading never waits on the
 * push service.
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
    final long startMs = getElapsedMs();
    Timber.d("Starting push registry loading at %s", startMs);

    // Both modules must already exist before this runs; a null module throws here.
    PushModule pushModule = MobileLocalNews.getPushModule();
    WeatherModule weatherModule = MobileLocalNews.getWeatherModule();
    final Optional<String> tokenOptional = pushModule.getGcmPushToken();

    LoadingResult result;
    // Registration runs only when the device and the app both support push and a token is present;
    // otherwise a skip result is returned.
    if (pushModule.doesDeviceSupportPush() && pushModule.doesAppSupportPush() &&
        tokenOptional.isPresent()) {
      String token = tokenOptional.get();
      Observable<String> breakingNewsPush = refreshBreakingNewsRegistration(pushModule
                                                                              .getGeneralPushService(),
                                                                            token,
                                                                            Persistence
                                                                              .getUserOptInStatus(
                                                                                prefs));
      Observable<String> weatherChannelPush = registerWeatherChannels(pushModule
                                                                        .getChannelPushService(),
                                                                      token,
                                                                      weatherModule.getManager());
      // The deferred unregister requests are read before they are cleared below.
      Iterable<String> unregisterChannels = Persistence.getDeferredUnregisterRequests(prefs);
      Observable<String> weatherChannelCleanup =
        cleanupDeferredChannelRemoval(pushModule.getChannelPushService(), token,
                                      unregisterChannels);
      // The stored requests are cleared before the unsubscribe calls run, so a failed cleanup call
      // is not retried on a later run.
      Persistence.clearDeferredUnregisterRequests(prefs);

      // The three streams run together; an error in any of them ends the merged stream and is only
      // logged.
      Subscription subscription = Observable.merge(breakingNewsPush, weatherChannelPush,
                                                   weatherChannelCleanup)
                                            .map(new Func1<String, LoadingResult>() {
                                              @Override
                                              public LoadingResult call(String s) {
                                                return new LoadingResult(TAG + " " + s, startMs);
                                              }
                                            })
                                            .subscribe(
                                              new Action1<LoadingResult>() {
                                                @Override
                                                public void call(LoadingResult loadingResult) {
                                                  Timber.d("PushRegistry %s",
                                                           loadingResult.getCompletionMessage(
                                                             getElapsedMs()));
                                                }
                                              },
                                              new Action1<Throwable>() {
                                                @Override
                                                public void call(Throwable throwable) {
                                                  Timber.d(throwable, "Push error");
                                                }
                                              },
                                              new Action0() {
                                                @Override
                                                public void call() {
                                                  Timber.d("Push registration is now complete");
                                                }
                                              }
                                            );

      // Held by the push module so the background work can go on after this loader's result has
      // been delivered.
      pushModule.getBackgroundPushSub()
                .add(subscription);

      // This result reports only that registration started, not that it finished.
      result = new LoadingResult(TAG + " started background push registration", startMs);

    } else {
      result = new LoadingResult(TAG + " skipping push registration", startMs);
    }

    return Observable.just(result);
  }

  /**
   * Subscribes the token to breaking news when the opt-in status is 1 and unsubscribes it for any
   * other value.
   */
  private Observable<String> refreshBreakingNewsRegistration(final GeneralPushService pushService,
                                                             final String token, int userOptInstatus) {
    Observable<GeneralSubscriptionResponse> pushObservable;
    final String action;
    if (userOptInstatus == 1) {
      pushObservable = pushService.subscribeToGeneral(token);
      action = "register";
    } else {
      pushObservable = pushService.unsubscribeFromGeneral(token);
      action = "unregister";
    }

    return pushObservable.map(new Func1<GeneralSubscriptionResponse, String>() {
      @Override
      public String call(GeneralSubscriptionResponse generalSubscriptionResponse) {
        return String.format("Breaking news (%s)", action);
      }
    });
  }

  /**
   * Channels are filtered by push state first; for each, the user's config decides between
   * subscribing and unsubscribing.
   */
  private Observable<String> registerWeatherChannels(final ChannelPushService channelPushService,
                                                     final String token,
                                                     final ChannelManager<WeatherContentChannel> manager) {
    Observable<Observable<String>> wxRegistrations = Observable.from(
      manager.getAllChannels())
                                                               .filter(ContentChannels.filterByPushState(true))
                                                               .map(
                                                                 new Func1<WeatherContentChannel, Observable<String>>() {
                                                                   @Override
                                                                   public Observable<String> call(
                                                                     WeatherContentChannel channel) {
                                                                     final String channelId =
                                                                       channel.getChannelId();
                                                                     final UserChannelConfig config =
                                                                       manager.getConfig(
                                                                         channelId);

                                                                     Observable<PushSubscriptionResponse> responseObservable;
                                                                     final String action;
                                                                     // A missing config for a channel throws here and
                                                                     // ends the merged weather registration stream with
                                                                     // an error.
                                                                     if (config.isUserPush()) {
                                                                       responseObservable =
                                                                         channelPushService.subscribeToChannel(
                                                                           token, channelId);
                                                                       action = "subscribe";
                                                                     } else {
                                                                       responseObservable =
                                                                         channelPushService
                                                                           .unsubscribeToChannel(
                                                                             token, channelId);
                                                                       action = "unsubscribe";
                                                                     }

                                                                     return responseObservable.map(
                                                                       toResponseString(action,
                                                                                        channelId));
                                                                   }
                                                                 });

    // The calls for all channels run concurrently; an empty channel list completes at once without
    // emitting.
    return Observable.merge(wxRegistrations);
  }

  /**
   * Sends an unsubscribe for each stored channel id; an empty list completes without emitting.
   */
  private Observable<String> cleanupDeferredChannelRemoval(
    final ChannelPushService channelPushService, final String token,
    Iterable<String> deferredUnregisterRequests) {
    Observable<Observable<String>> wxCleanup =
      Observable.from(deferredUnregisterRequests)
                .map(new Func1<String, Observable<String>>() {
                  @Override
                  public Observable<String> call(String channelId) {
                    return channelPushService.unsubscribeToChannel(token, channelId)
                                             .map(toResponseString("wx cleanup", channelId));
                  }
                });

    return Observable.merge(wxCleanup);
  }

  /**
   * Example: "subscribe" and channel "42" give "Weather Push subscribe 42 - " followed by the
   * endpoint ARN.
   */
  private Func1<PushSubscriptionResponse, String> toResponseString(final String action,
                                                                   final String channelId) {
    return new Func1<PushSubscriptionResponse, String>() {
      @Override
      public String call(PushSubscriptionResponse response) {
        return String.format("Weather Push %s %s - %s", action, channelId,
                             response.getEndpointArn());
      }
    };
  }
}
