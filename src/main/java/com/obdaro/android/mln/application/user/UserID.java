/*
 * Produces a user identifier. It is the advertising ID when Google Play Services supplies one, a
 * fixed marker when an ad-related caller meets limited ad tracking, and otherwise a random UUID
 * created once and kept in shared preferences. resolveId wraps this blocking lookup in an RxJava
 * Single that runs on the IO scheduler. getUuidHash does the lookup directly and rejects calls on
 * the main thread.
 */
package com.obdaro.android.mln.application.user;

import android.content.Context;
import android.content.SharedPreferences;

import com.obdaro.android.mln.application.Persistence;
import com.obdaro.android.tools.data.Preconditions;
import com.obdaro.android.ui.application.AppStateManager;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.UUID;

import rx.Single;
import rx.SingleSubscriber;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class UserID {

    public static Single<String> resolveId(Context context, boolean isAdRelated) {
        // Passes the application context, which UuidOnSubscribe holds only weakly. Nothing runs
        // until something subscribes, and each subscription repeats the whole lookup.
        return Single.create(new UuidOnSubscribe(context.getApplicationContext(), isAdRelated))
                .subscribeOn(Schedulers.io());
    }

    public static String getUuidHash(Context context, boolean isAdRelated) {
        // getAdvertisingIdInfo blocks while it connects to Play Services, so the lookup is refused
        // on the main thread.
        Preconditions.checkNotMainThread("Unable to getUuid hash on main thread");
        AdvertisingIdClient.Info idInfo;
        try {
            idInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
        }
        catch (IOException e) {
            // Each of the three failures sets idInfo to null, which sends control to the stored
            // fallback instead of throwing.
            Timber.w(e, "IOException while attempting to get advertising info from google play services");
            idInfo = null;
        }
        catch (GooglePlayServicesNotAvailableException e) {
            Timber.w("Google Play Services is not available during attempt to get advertising info ConnectionResult errorCode = %s", e.errorCode);
            idInfo = null;
        }
        catch (GooglePlayServicesRepairableException e) {
            Timber.w("Unable to connect to google play services due to configuration issues");
            idInfo = null;
        }

        final String uuid;
        if (idInfo != null) {
            // The marker replaces the ID only when isAdRelated is true. A non-ad caller gets the
            // real advertising ID even when tracking is limited.
            if (isAdRelated && idInfo.isLimitAdTrackingEnabled()) {
                uuid = "TRACKING_ID_DISABLED";
            } else {
                uuid = idInfo.getId();
            }
        } else {
            // no advertising id available, fall back to a persisted random id
            final SharedPreferences sharedPreferences = AppStateManager.INSTANCE.getSharedPreferences(context);
            String idFromPref = Persistence.getUserId(sharedPreferences);
            // The first fallback call creates and stores a UUID, and later calls return the stored
            // one, so the fallback ID stays the same across launches.
            if (idFromPref == null) {
                idFromPref = UUID.randomUUID().toString();
                Persistence.setUserId(sharedPreferences, idFromPref);
            }
            uuid = idFromPref;
        }
        return uuid;
    }

    private static class UuidOnSubscribe implements Single.OnSubscribe<String> {
        private final WeakReference<Context> contextRef;
        private final boolean isAdRelated;

        public UuidOnSubscribe(Context context, boolean isAdRelated) {
            contextRef = new WeakReference<>(context);
            this.isAdRelated = isAdRelated;
        }

        @Override
        public void call(SingleSubscriber<? super String> singleSubscriber) {
            final Context context = contextRef.get();
            // If the weakly held context was collected before subscription, the subscriber gets an
            // error instead of a value.
            if (context == null) {
                if(!singleSubscriber.isUnsubscribed()) {
                    singleSubscriber.onError(new RuntimeException("Unable to request UUID: Context no longer exists"));
                }
                return;
            }

            // Runs on the subscribing thread, which is the IO scheduler when called through
            // resolveId. Emission is skipped if the subscriber has already unsubscribed.
            final String uuidHash = getUuidHash(context, isAdRelated);
            if (!singleSubscriber.isUnsubscribed()) {
                singleSubscriber.onSuccess(uuidHash);
            }

        }
    }
}
