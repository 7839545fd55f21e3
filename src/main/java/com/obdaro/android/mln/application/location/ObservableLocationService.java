/*
 * Turns the platform LocationManager into a one-shot Observable. Subscribing picks an enabled
 * provider, asks for a single update on the main looper, and emits that fix then completes.
 * Unsubscribing removes the listener. If no fix comes before the timeout, a fallback emits the
 * newest last-known location from any enabled provider, or fails when there is none.
 * getLastLocation is static and also usable on its own.
 */
package com.obdaro.android.mln.application.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.annotation.Nullable;

import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.subscriptions.Subscriptions;

/**
 * The device's location from the platform LocationManager, as an Observable of one fix.
 */
public class ObservableLocationService {

    private final Context context;

    public ObservableLocationService(Context context) {
        // Holding the application context keeps this service from retaining an Activity.
        this.context = context.getApplicationContext();
    }

    /**
     * One fresh fix from the best enabled provider. When none arrives within the timeout the last
     * known location is emitted instead, and the Observable fails if there is none either.
     */
    public Observable<Location> getLocation(long timeout, TimeUnit unit) {
        // defer makes the last-known lookup run only when the timeout fires, so it reads the
        // locations of that moment rather than those from when getLocation was called.
        final Observable<Location> fallback = Observable.defer(() -> {
            final Location last = getLastLocation(context);
            return last != null
                    ? Observable.just(last)
                    : Observable.<Location>error(new IllegalStateException("No location available"));
        });
        // Errors raised here (no service, no provider, no permission) reach the subscriber
        // directly; timeout switches to the fallback only when nothing at all is emitted in time.
        return Observable.create((Subscriber<? super Location> subscriber) -> {
            final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (manager == null) {
                subscriber.onError(new IllegalStateException("No location service"));
                return;
            }
            final String provider = bestProvider(manager);
            if (provider == null) {
                subscriber.onError(new IllegalStateException("No location provider is enabled"));
                return;
            }
            final LocationListener listener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    // A fix arriving after unsubscription, for example after the timeout already
                    // switched to the fallback, is dropped.
                    if (!subscriber.isUnsubscribed()) {
                        subscriber.onNext(location);
                        subscriber.onCompleted();
                    }
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            try {
                // requestSingleUpdate throws SecurityException without a location permission; the
                // listener's callbacks run on the main thread.
                manager.requestSingleUpdate(provider, listener, Looper.getMainLooper());
            } catch (SecurityException | IllegalArgumentException e) {
                subscriber.onError(e);
                return;
            }
            // Runs on every unsubscription, including after completion, timeout or the caller
            // unsubscribing, so the listener is never left registered.
            subscriber.add(Subscriptions.create(new Action0() {
                @Override
                public void call() {
                    manager.removeUpdates(listener);
                }
            }));
        })
                .subscribeOn(AndroidSchedulers.mainThread())
                .timeout(timeout, unit, fallback);
    }

    @Nullable
    private static String bestProvider(LocationManager manager) {
        // The network provider wins over GPS whenever both are enabled; with neither enabled the
        // Observable fails as soon as it is subscribed.
        if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            return LocationManager.NETWORK_PROVIDER;
        }
        if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return LocationManager.GPS_PROVIDER;
        }
        return null;
    }

    /** The newest location any provider still knows, or null without one (or without permission). */
    @Nullable
    public static Location getLastLocation(Context context) {
        final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return null;
        }
        Location newest = null;
        // Only providers that are currently enabled are asked.
        final List<String> providers = manager.getProviders(true);
        for (String provider : providers) {
            try {
                final Location location = manager.getLastKnownLocation(provider);
                // Newest is chosen by fix time; on equal times the earlier provider's location is
                // kept.
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            } catch (SecurityException | IllegalArgumentException e) {
                // No permission for this provider: it has no location to offer.
            }
        }
        return newest;
    }
}
