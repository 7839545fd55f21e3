/*
 * Serves Adagogo banner ads through the mediation BannerClientAdapter contract. initialize must
 * run before makeAdRequest, because it stores the activity, reads the rotation interval and builds
 * the container view. The Callable returned by makeAdRequest fetches an ad synchronously, stores
 * it in mAd and in the view, and reports FILLED or NOT_FILLED. getAdView then starts rendering the
 * stored ad, and onImpression logs at most one impression per ad. mState moves from UNCONFIGURED
 * to UNINITIALIZED to READY, and is BUSY while a request runs.
 */
package com.obdaro.android.mln.ads.adapters;

import android.app.Activity;
import android.location.Location;
import android.view.View;

import com.obdaro.android.mediation.adapters.AdAdvisor;
import com.obdaro.android.mediation.adapters.BannerClientAdapter;
import com.obdaro.android.mediation.adapters.BaseClientAdapter;
import com.obdaro.android.mln.ads.adagogo.AdagogoAd;
import com.obdaro.android.mln.ads.adagogo.AdagogoAdType;
import com.obdaro.android.mln.ads.adagogo.AdagogoMetricServiceUtils;
import com.obdaro.android.mln.ads.adagogo.AdagogoRequestCallable;
import com.obdaro.android.mln.ads.adagogo.StaticAdagogoAdvisor;
import com.obdaro.android.ui.application.AppStateManager;
import com.obdaro.mlndata.content.util.RxDataUtils;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.Callable;

import timber.log.Timber;

public class AdagogoAdapter implements BannerClientAdapter {
    private static final String TAG = AdagogoAdapter.class.getSimpleName();
    /**
     * Rotation length used when the MLN_AD_ROTATION_LENGTH setting yields no value.
     */
    private static final int DEFAULT_ROTATION_LENGTH = 15;
    private AdagogoAdapterView mAdView = null;
    private AdagogoAd mAd = null;
    /**
     * Held weakly so the adapter does not keep the activity alive; once it is collected, requests
     * return NOT_FILLED and impressions are not logged.
     */
    private WeakReference<Activity> wActivity = null;
    private ImmutableMap<String, String> mRequestAdviceCopy = null;
    private int mDisplayInterval = DEFAULT_ROTATION_LENGTH;

    private BaseClientAdapter.AdapterState mState = BaseClientAdapter.AdapterState.UNCONFIGURED;

    @Override
    public void configure() {
        Timber.d("configure");
        mState = BaseClientAdapter.AdapterState.UNINITIALIZED;
    }

    @Override
    public void resume() {
        Timber.d("resume ad");

    }

    @Override
    public void pause() {
        Timber.d("pause ad");
    }

    @Override
    public void destroy() {
        Timber.d("destroy");
    }

    @Override
    public View getAdView() {
        Timber.d("getAdView");
        // Starts loading on every fetch, so a filled request must come first; the view's loadAd
        // throws if setAd was never called.
        mAdView.loadAd();
        return mAdView;
    }

    @Override
    public String getDebugId() {
        // Produces "Adagogo-" plus the campaign id, or "Adagogo-empty" before any ad is filled;
        // getActiveNetworkName reuses this value.
        StringBuffer buf = new StringBuffer("Adagogo-");
        if (mAd != null) {
            buf.append(mAd.getId());
        } else {
            buf.append("empty");
        }
        return buf.toString();
    }

    @Override
    public String getDescription() {
        return "Adagogo Adapter";
    }

    @Override
    public int getDisplayInterval() {
        Timber.d("getDisplayInterval");
        return mDisplayInterval;
    }

    @Override
    public BaseClientAdapter.AdapterState getState() {
        return mState;
    }

    @Override
    public void initialize(Activity activity) {
        Timber.d("initialize");
        Preconditions.checkNotNull(activity);
        // The setting is parsed as an integer, and its absence falls back to the default of 15.
        mDisplayInterval = AppStateManager.INSTANCE.getAppData().getSettings()
                .getSettingForKey("MLN_AD_ROTATION_LENGTH", RxDataUtils.STRING_AS_INTEGER)
                .or(DEFAULT_ROTATION_LENGTH);

        mAdView = new AdagogoAdapterView(activity);
        wActivity = new WeakReference<>(activity);
        mState = BaseClientAdapter.AdapterState.READY;
    }

    @Override
    public Callable<BaseClientAdapter.AdResponse> makeAdRequest(Map<String, String> advisor, Location location) {
        Timber.d("makeAdRequest");
        // The activity is resolved when the Callable is created, not when it runs; if it is
        // already gone, call() skips the request and returns NOT_FILLED.
        final Activity activity = wActivity.get();
        final AdAdvisor adAdvisor = new StaticAdagogoAdvisor(advisor, location);

        Callable<BaseClientAdapter.AdResponse> callable = new Callable<BaseClientAdapter.AdResponse>() {
            @Override
            public BaseClientAdapter.AdResponse call() throws Exception {
                BaseClientAdapter.AdResponse response = BaseClientAdapter.AdResponse.NOT_FILLED;
                try {

                    if (activity != null) {
                        mState = BaseClientAdapter.AdapterState.BUSY;

                        // A missing key becomes "-1", so only an explicit "0"/"0" pair selects the
                        // front banner. For example, catId "0" with no feedId gives "-1" and picks
                        // RETINA_BANNER.
                        String currCatId = MoreObjects.firstNonNull(
                                adAdvisor.getAdRequestParams().get("catId"), "-1");

                        String currSubcatId = MoreObjects.firstNonNull(
                                adAdvisor.getAdRequestParams().get("feedId"), "-1");

                        AdagogoAdType adType;
                        if ("0".equals(currCatId) && "0".equals(currSubcatId)) {
                            adType = AdagogoAdType.MOBILE_FRONT_BANNER;
                        } else {
                            adType = AdagogoAdType.RETINA_BANNER; //fall back for other categories
                        }

                        // Make our request for ads
                        AdagogoRequestCallable adagogoRequestCallable
                                = new AdagogoRequestCallable(activity, adAdvisor, adType, null);
                        // A direct executor runs the submitted callable on the submitting thread,
                        // so future.get() returns an already finished result and the whole fetch
                        // happens on whatever thread invokes this Callable.
                        ListeningExecutorService svc = MoreExecutors.newDirectExecutorService();
                        ListenableFuture<Optional<AdagogoAd>> future = svc.submit(adagogoRequestCallable);
                        Optional<AdagogoAd> oAd = future.get();

                        if (oAd.isPresent()) {
                            AdagogoAd ad = oAd.get();
                            Timber.d("got ad! Campaign:" + ad.getId());
                            // mAd is set before the view so getDebugId reports the new campaign
                            // even if setAd then rejects the ad's type.
                            mAd = ad;
                            mAdView.setAd(ad);
                            response = BaseClientAdapter.AdResponse.FILLED;
                        } else {
                            Timber.d("did not get ad!");
                        }
                    }
                } catch (Exception e) {
                    // Any failure, including the view's type checks in setAd, is only logged and
                    // leaves the response as NOT_FILLED.
                    Timber.d("Exception in adagogo adapter: " + e);
                }
                // Reached on every path, so the state returns to READY after success, failure, or
                // a missing activity.
                mState = BaseClientAdapter.AdapterState.READY;
                return response;
            }
        };
        return callable;
    }

    @Override
    public void onImpression() {
        Timber.d("onImpression");

        final Activity activity = wActivity.get();
        if (activity != null) {
            // The ad's own sent flag limits logging to once per ad object; later onImpression
            // calls for the same ad do nothing.
            if (mAd != null && !mAd.hasImpressionBeenSent()) {
                AdagogoMetricServiceUtils.logAdagogoImpression(activity, mAd);
                mAd.setImpressionSent(true);
            }
        }
    }

    @Override
    public String getActiveNetworkName() {
        return getDebugId();
    }

}
