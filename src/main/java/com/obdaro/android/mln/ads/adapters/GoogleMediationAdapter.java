/*
 * Adapts a Google banner, reached through GmAdAdapter, to the BannerClientAdapter contract.
 * configure and then initialize must run before a request callable is called, because initialize
 * creates the wrapped adapter through the factory. The state goes UNCONFIGURED, then
 * UNINITIALIZED, then READY, and is BUSY while a request is in flight. The callable must run off
 * the main thread: it posts the load to the main looper and waits on a latch until a listener
 * method fires or the timeout passes. It then logs success or failure, if the activity is still
 * alive.
 */
package com.obdaro.android.mln.ads.adapters;

import android.app.Activity;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.mediation.NetworkExtras;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.obdaro.android.mediation.adapters.BannerClientAdapter;
import com.obdaro.android.mediation.adapters.BaseClientAdapter;
import com.obdaro.android.mln.ads.AdNetworkType;
import com.obdaro.android.mln.ads.adagogo.AdagogoAdType;
import com.obdaro.android.mln.ads.adagogo.MLNMetricServiceUtils;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import timber.log.Timber;

/**
 * The banner slot's adapter for Google's banner (DFP/AdMob): each request loads the wrapped
 * Google ad view on the main thread and waits for its listener; the result is reported to the ad
 * metrics service (MLNMetricServiceUtils).
 */
public class GoogleMediationAdapter implements BannerClientAdapter {

    /**
     * The Google banner itself: AdMobMediationAdapter.
     */
    public interface GmAdAdapter {
        void attachMediationTargeting(List<NetworkExtras> networkExtras, Location location);

        View getAdView();

        void setAdListener(AdListener adListener);

        void loadAdRequest();

        void onResume();

        void onPause();

        void onDestroy();
    }

    public interface GmAdAdapterFactory {
        GmAdAdapter create(Activity activity);
    }

    /**
     * If the listener does not fire within this many seconds, the request is counted as not
     * filled.
     */
    private static final long REQUEST_TIMEOUT_SECONDS = 10;

    private final GmAdAdapterFactory factory;
    private final int displayInterval;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Null until initialize runs. getAdView and the request callable need initialize to have run
     * first, while resume, pause and destroy do nothing before it.
     */
    private GmAdAdapter adapter = null;
    /**
     * Held weakly so the adapter keeps no screen alive. Metrics are skipped once the activity is
     * collected.
     */
    private WeakReference<Activity> wActivity = new WeakReference<>(null);
    private AdapterState state = AdapterState.UNCONFIGURED;

    public GoogleMediationAdapter(GmAdAdapterFactory factory, int displayInterval) {
        this.factory = factory;
        this.displayInterval = displayInterval;
    }

    @Override
    public void configure() {
        state = AdapterState.UNINITIALIZED;
    }

    @Override
    public void initialize(Activity activity) {
        wActivity = new WeakReference<>(activity);
        adapter = factory.create(activity);
        state = AdapterState.READY;
    }

    @Override
    public Callable<AdResponse> makeAdRequest(final Map<String, String> advice, final Location location) {
        return new Callable<AdResponse>() {
            @Override
            public AdResponse call() throws Exception {
                state = AdapterState.BUSY;
                // A latch of one count: whichever listener method fires releases the waiting
                // thread.
                final CountDownLatch done = new CountDownLatch(1);
                // Carries the fill result, written on the main thread, to the thread that is
                // waiting.
                final AtomicBoolean filled = new AtomicBoolean(false);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A new listener is set on each request, replacing the one from the
                        // previous request.
                        adapter.setAdListener(new AdListener() {
                            @Override
                            public void onAdLoaded() {
                                filled.set(true);
                                done.countDown();
                            }

                            @Override
                            public void onAdFailedToLoad(LoadAdError error) {
                                Timber.d("Google banner not filled: " + error.getMessage());
                                done.countDown();
                            }
                        });
                        // No network extras are attached; only the request's location goes with
                        // the targeting.
                        adapter.attachMediationTargeting(ImmutableList.<NetworkExtras>of(), location);
                        adapter.loadAdRequest();
                    }
                });
                // On timeout the wait simply ends. Unless onAdLoaded has run by then, filled is
                // still false and the request reports NOT_FILLED.
                done.await(REQUEST_TIMEOUT_SECONDS, TimeUnit.SECONDS);
                state = AdapterState.READY;
                Activity activity = wActivity.get();
                if (activity != null) {
                    // Missing advice is logged as "-1". For example, advice {catId=12} logs catId
                    // 12 and feedId -1.
                    String catId = MoreObjects.firstNonNull(advice.get("catId"), "-1");
                    String feedId = MoreObjects.firstNonNull(advice.get("feedId"), "-1");
                    if (filled.get()) {
                        MLNMetricServiceUtils.logSuccess(activity, AdNetworkType.DFP, AdagogoAdType.BANNER, catId, feedId);
                    } else {
                        MLNMetricServiceUtils.logFailure(activity, AdNetworkType.DFP, AdagogoAdType.BANNER, catId, feedId);
                    }
                }
                return filled.get() ? AdResponse.FILLED : AdResponse.NOT_FILLED;
            }
        };
    }

    @Override
    public View getAdView() {
        return adapter.getAdView();
    }

    @Override
    public int getDisplayInterval() {
        return displayInterval;
    }

    @Override
    public void onImpression() {
        // Google's view counts its own impressions.
    }

    @Override
    public void resume() {
        if (adapter != null) adapter.onResume();
    }

    @Override
    public void pause() {
        if (adapter != null) adapter.onPause();
    }

    @Override
    public void destroy() {
        if (adapter != null) adapter.onDestroy();
    }

    @Override
    public AdapterState getState() {
        return state;
    }

    @Override
    public String getDebugId() {
        return "DFP";
    }

    @Override
    public String getDescription() {
        return "Google Mediation Adapter";
    }

    @Override
    public String getActiveNetworkName() {
        // The network name reported is the same fixed debug id, "DFP".
        return getDebugId();
    }
}
