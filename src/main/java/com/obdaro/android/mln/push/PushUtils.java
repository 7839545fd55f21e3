package com.obdaro.android.mln.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.IntDef;

import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.Persistence;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.session.events.Event;
import com.obdaro.mlndata.push.data.v0.GeneralSubscriptionResponse;
import com.obdaro.mlndata.push.service.GeneralPushService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.common.base.Optional;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;
import rx.functions.Func1;

import timber.log.Timber;

/**
 * Static helpers for the push opt-in state, the sender id and the general push subscription.
 */
public class PushUtils {

  private static final String TAG = PushUtils.class.getSimpleName();
  private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
  /**
   * Only a successful check is cached; a failure is retried on every call.
   */
  private static boolean playAlreadyVerified = false;
  private static Subscription optInSubscription = null;
  private static Subscription optOutSubscription = null;

  /**
   * Preference keys are prefixed with the class name.
   */
  public static final String SETTING_SOUND = TAG + ".SETTING_SOUND";
  public static final String SETTING_VIBRATE = TAG + ".SETTING_VIBRATE";

  /**
   * Values of the UserOptStatus int definition; getOptionString maps anything else to "Unknown".
   */
  public static final int OPTED_IN = 1;
  public static final int OPTED_OUT = 2;
  public static final int NOT_YET_ASKED = 3;

  @Retention(RetentionPolicy.SOURCE)
  @IntDef({
      OPTED_IN,
      OPTED_OUT,
      NOT_YET_ASKED
  })
  public @interface UserOptStatus {
  }
  public static String getOptionString(@UserOptStatus final int optStatus) {
    return optStatus == OPTED_IN
        ? "Opted in"
        : optStatus == OPTED_OUT
            ? "Opted out"
            : optStatus == NOT_YET_ASKED
                ? "Not yet asked"
                : "Unknown";
  }

  public static Optional<String> getGcmSenderId() {
    return MobileLocalNews.getSettingRetriever().getSettingForKey("ANDROID_PUSH_PROJECT_ID");
  }
  /**
   * The flatMap throws when no instance id token is available, and RxJava delivers that as an
   * onError instead of calling the service.
   */
  public static Observable<GeneralSubscriptionResponse> getUnsubGeneralPushObservable(
      final Context context, final String senderId, final GeneralPushService pushService){
    return InstanceIdObservable.create(context,senderId)
        .flatMap(new Func1<Optional<String>, Observable<GeneralSubscriptionResponse>>() {
          @Override
          public Observable<GeneralSubscriptionResponse> call(
              final Optional<String> tokenOpt) {
            if(!tokenOpt.isPresent()){
              throw new IllegalArgumentException("Cannot unsubscribe, token not available!");
            }
            return pushService.unsubscribeFromGeneral(tokenOpt.get());
          }
        });
  }
  static boolean checkPlayServices(final Context context) {
    if (!playAlreadyVerified) {
      final int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
      if (resultCode != ConnectionResult.SUCCESS) {
        Timber.i("This device is does not have Play Services available.");
        return false;
      }
      playAlreadyVerified = true;
    }
    return true;
  }

  public static void optIn(final SharedPreferences sharedPreferences,
      final Context context, final MLNSession session) {
    // Only one opt-in request is kept; a newer call cancels the pending one so only its response
    // is observed.
    if (optInSubscription != null) {
      optInSubscription.unsubscribe();
    }
    final GeneralPushService pushService =
        MobileLocalNews.getPushModule().getGeneralPushService();
    final Optional<String> tokenOptional =
        MobileLocalNews.getPushModule().getGcmPushToken();
    // The event is built from the stored status before it is overwritten, so it records the
    // old-to-new transition.
    final Event optEvent =
        session.getEventFactory().createPushOptEvent(
            Persistence.getUserOptInStatus(sharedPreferences), OPTED_IN);
    session.recordEvent(optEvent);
    // The status is saved even when no token exists, so the local choice and the server
    // subscription can differ until a later subscribe.
    Persistence.setUserOptInStatus(sharedPreferences, PushUtils.OPTED_IN);
    if (tokenOptional.isPresent()) {
      optInSubscription = pushService.subscribeToGeneral(tokenOptional.get())
          .subscribe(new Action1<GeneralSubscriptionResponse>() {
            @Override
            public void call(final GeneralSubscriptionResponse response) {
              Timber.d("general push subscription success");
            }
          }, new Action1<Throwable>() {
            @Override
            public void call(final Throwable throwable) {
              Timber.e(throwable, "general push subscription failure");
            }
          });
    } else {
      Timber.e("Cannot subscribe during opt-in because push token is absent!");
    }
  }

  public static void optOut(final SharedPreferences sharedPreferences,
      final Context context, final MLNSession session) {
    // Cancels any unsubscribe still in flight so only the newest opt-out is observed.
    if (optOutSubscription != null) {
      optOutSubscription.unsubscribe();
    }
    final GeneralPushService pushService =
        MobileLocalNews.getPushModule().getGeneralPushService();
    final Optional<String> tokenOptional =
        MobileLocalNews.getPushModule().getGcmPushToken();
    // The stored status is read before it is overwritten, so the event records the previous value.
    final Event optEvent =
        session.getEventFactory().createPushOptEvent(
            Persistence.getUserOptInStatus(sharedPreferences), OPTED_OUT);
    session.recordEvent(optEvent);
    // The opt-out is saved even when the token is missing and the server call is skipped.
    Persistence.setUserOptInStatus(sharedPreferences, PushUtils.OPTED_OUT);
    if (tokenOptional.isPresent()) {
      optOutSubscription = pushService.unsubscribeFromGeneral(tokenOptional.get())
          .subscribe(new Action1<GeneralSubscriptionResponse>() {
            @Override
            public void call(final GeneralSubscriptionResponse response) {
              Timber.d("general push unsub success");
            }
          }, new Action1<Throwable>() {
            @Override
            public void call(final Throwable throwable) {
              Timber.e(throwable, "general push unsub failure");
            }
          });
    } else {
      Timber.e("Cannot unsubscribe during opt-opt because push token is absent!");
    }
  }

}
