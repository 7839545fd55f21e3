/*
 * Holds the static helpers for push opt-in state, the push sender id and the Firebase token. The
 * opt-status constants and their labels feed optIn and optOut. Each of those records an event with
 * the old and new status, saves the new status, then switches the push manager on or off. getToken
 * wraps the Firebase token request in an Rx Single. It first passes through checkPlayServices,
 * which caches a successful check in a static flag that all callers share.
 */
package com.obdaro.android.data.push;

import android.content.Context;
import android.content.SharedPreferences;
import androidx.annotation.IntDef;

import com.obdaro.android.mln.application.Persistence;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.session.events.Event;
import com.obdaro.android.ui.application.AppStateManager;
import com.obdaro.android.ui.application.ModuleManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.common.base.Optional;
import com.google.firebase.messaging.FirebaseMessaging;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import rx.Single;
import rx.SingleSubscriber;

import timber.log.Timber;

/**
 * Static helpers for the push opt-in state, the sender id and the push token.
 */
public class PushUtils {

  private static final String TAG = PushUtils.class.getSimpleName();
  private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
  /**
   * Set only after a successful check, so a failed check is repeated on every call, while a
   * success is never checked again for the life of the process.
   */
  private static boolean playAlreadyVerified = false;

  public static final String SETTING_SOUND = TAG + ".SETTING_SOUND";
  public static final String SETTING_VIBRATE = TAG + ".SETTING_VIBRATE";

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
  /**
   * Any int outside the three constants maps to "Unknown" rather than failing.
   */
  public static String getOptionString(@UserOptStatus final int optStatus) {
    return optStatus == OPTED_IN
        ? "Opted in"
        : optStatus == OPTED_OUT
            ? "Opted out"
            : optStatus == NOT_YET_ASKED
                ? "Not yet asked"
                : "Unknown";
  }

  /**
   * Absent when the app settings carry no value under this key.
   */
  public static Optional<String> getGcmSenderId() {
    return AppStateManager.INSTANCE.getAppData().getSettings().getSettingForKey("ANDROID_PUSH_PROJECT_ID");
  }

  /**
   * The device's Firebase Cloud Messaging token. Fails without Play Services, or when Firebase
   * cannot give a token.
   */
  public static Single<String> getToken(final Context context) {
    // Nothing runs until subscription, and each subscription repeats the Play Services check and
    // its own token request.
    return Single.create(new Single.OnSubscribe<String>() {
      @Override
      public void call(final SingleSubscriber<? super String> subscriber) {
        if (!checkPlayServices(context)) {
          subscriber.onError(new IllegalStateException("Play Services are not available"));
          // The return keeps a failed check from also starting a token request, so the subscriber
          // gets exactly one terminal call.
          return;
        }
        // The Task delivers one result, so exactly one of the two listeners fires: success
        // forwards the token and failure forwards its exception.
        FirebaseMessaging.getInstance().getToken()
            .addOnSuccessListener(new OnSuccessListener<String>() {
              @Override
              public void onSuccess(final String token) {
                subscriber.onSuccess(token);
              }
            })
            .addOnFailureListener(new OnFailureListener() {
              @Override
              public void onFailure(final Exception e) {
                subscriber.onError(e);
              }
            });
      }
    });
  }

  public static boolean checkPlayServices(final Context context) {
    if (!playAlreadyVerified) {
      // Any result code other than SUCCESS counts as unavailable, including cases Play Services
      // could resolve for the user.
      final int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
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
    // The event is built before the status is overwritten, so it carries the previous stored
    // status and the new one, for example NOT_YET_ASKED to OPTED_IN.
    final Event optEvent =
        session.getEventFactory().createPushOptEvent(
            Persistence.getUserOptInStatus(sharedPreferences), OPTED_IN);
    session.recordEvent(optEvent);
    Persistence.setUserOptInStatus(sharedPreferences, PushUtils.OPTED_IN);
    // The push manager stores the choice and sends it to the push service.
    ModuleManager.INSTANCE.getPushModule().getPushManager().setPushEnabled(true);
  }

  public static void optOut(final SharedPreferences sharedPreferences,
      final Context context, final MLNSession session) {
    // Same order as optIn: record the transition from the stored status, persist OPTED_OUT, then
    // disable push in the push manager.
    final Event optEvent =
        session.getEventFactory().createPushOptEvent(
            Persistence.getUserOptInStatus(sharedPreferences), OPTED_OUT);
    session.recordEvent(optEvent);
    Persistence.setUserOptInStatus(sharedPreferences, PushUtils.OPTED_OUT);
    ModuleManager.INSTANCE.getPushModule().getPushManager().setPushEnabled(false);
  }

}
