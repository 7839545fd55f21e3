/*
 * Bridges the AdMarvel SDK into Google Mobile Ads mediation as a custom event banner.
 * requestBannerAd splits the server parameter into partner and site ids and gets or creates the
 * adapter's single AdMarvelView. It forwards the view's receive and failure callbacks to the
 * Google listener, then requests an ad with a targeting map built from the mediation request, the
 * extras and the app's detected location. The activity is kept weakly and shared with pause,
 * resume and destroy, which need it for SDK calls. onDestroy tears down both the view and the SDK,
 * so the next request recreates them.
 */
package com.obdaro.android.mln.ads.adapters;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.AdMarvelView;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.google.ads.AdRequest;
import com.google.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;

import timber.log.Timber;

public class CustomAdMarvelAdapter implements CustomEventBanner {
    public static final String TAG = CustomAdMarvelAdapter.class.getSimpleName();

    private static final String GEOLOCATION_KEY = "GEOLOCATION";
    private static final String POSTAL_CODE_KEY = "POSTAL_CODE";
    private static final String GENDER_KEY = "GENDER";
    private static final String DOB_KEY = "DOB";
    private static final String KEYWORDS = "KEYWORDS";
    private static final String AGE_KEY = "AGE";
    private static final String AD_SIZE_KEY = "adSize";
    private static final String AD_SIZE_BANNER = "BANNER";
    private AdMarvelView mAdView;
    /**
     * Starts as an empty reference rather than null so pause, resume and destroy can call get()
     * before any request; each getAdView call replaces it.
     */
    private WeakReference<Activity> wActivity = new WeakReference<Activity>(null);

    /**
     * The context must be an Activity, or checkState throws IllegalStateException. The SDK is
     * initialised only when a view is created, which is on the first request or the first after
     * onDestroy. An existing view is reused but is pointed at the current activity each time.
     */
    private AdMarvelView getAdView(Context context) {
        Preconditions.checkState(context instanceof Activity);
        Activity activity = (Activity) context;
        wActivity = new WeakReference<Activity>(activity);

        if (mAdView == null) {
            AdMarvelUtils.initialize(activity, null);
            mAdView = new AdMarvelView(activity);
            mAdView.setDisableAnimation(true);
            Timber.d("in getAdView and created ad " + mAdView);
        } else {
            Timber.d("getAdView is returning existing ad " + mAdView);
        }
        mAdView.updateCurrentActivity(activity);
        return mAdView;
    }

    private Map<String, Object> convertAdMobTargetingInfo(
            Object request, Object extras, String adSize) {

        Map<String, Object> targetingInfo = new HashMap<>();

        // Location comes from the app's detected location, not from the request; latitude 40.7 and
        // longitude -74.0 become "40.7,-74.0".
        Location loc = MobileLocalNews.getDetectedLocation();
        if (loc != null) {
            String latlon = Double.toString(loc.getLatitude()) + "," + Double.toString(loc.getLongitude());
            targetingInfo.put(GEOLOCATION_KEY, latlon);
        }

        Date birthday = null;
        int gender = 0;
        Set<String> keywords = null;
        // Two request classes are handled. The legacy class's Gender enum is mapped to 1 for male
        // and 2 for female, with anything else left at 0. The gms class's int gender is taken as
        // is. Any other request type adds no demographic keys.
        if (request instanceof MediationAdRequest) {
            MediationAdRequest mediatedRequest = (MediationAdRequest) request;
            birthday = mediatedRequest.getBirthday();
            keywords = mediatedRequest.getKeywords();
            AdRequest.Gender rawGender = mediatedRequest.getGender();

            if (rawGender == AdRequest.Gender.FEMALE) {
                gender = 2;
            } else if (rawGender == AdRequest.Gender.MALE) {
                gender = 1;
            }

        } else if (request instanceof com.google.android.gms.ads.mediation.MediationAdRequest) {
            com.google.android.gms.ads.mediation.MediationAdRequest mediatedRequest =
                    (com.google.android.gms.ads.mediation.MediationAdRequest) request;

            birthday = mediatedRequest.getBirthday();
            gender = mediatedRequest.getGender();
            keywords = mediatedRequest.getKeywords();

        }

        if (birthday != null) {
            DateTime birthdayDt = new DateTime(birthday);
            // Built with Joda in the default time zone, with no zero padding, so 7 March 1990
            // becomes "1990-3-7".
            targetingInfo.put(DOB_KEY, birthdayDt.getYear() + "-" + birthdayDt.getMonthOfYear() + "-" + birthdayDt.getDayOfMonth());
        }

        if (gender != 0) {
            // A value of 1 maps to "m", and any other nonzero value maps to "f".
            targetingInfo.put(GENDER_KEY, gender == 1 ? "m" : "f");
        }

        if (keywords != null && !keywords.isEmpty()) {
            // Keywords are joined with single spaces in set iteration order; for example, {news,
            // local} may give "news local".
            String kws = Joiner.on(' ').join(keywords).toString();
            targetingInfo.put(KEYWORDS, kws);
        }

        String postalCode = null;
        // Every extra is copied as a string under its own key after the standard keys, so an extra
        // named GENDER replaces the computed one. The postalCode extra is also copied under
        // POSTAL_CODE below.
        if (extras instanceof Bundle) {
            Bundle bundle = (Bundle) extras;
            postalCode = bundle.getString("postalCode");
            for (String key : bundle.keySet()) {
                targetingInfo.put(key, bundle.get(key).toString());
            }
        } else if (extras instanceof HashMap) {
            HashMap customInfo = (HashMap) extras;
            postalCode = (String) customInfo.get("postalCode");
            for (Object key : customInfo.keySet()) {
                targetingInfo.put(key.toString(), customInfo.get(key).toString());
            }
        }

        // POSTAL_CODE and adSize are written last, so they override any extras with the same
        // names.
        if (postalCode != null) {
            targetingInfo.put(POSTAL_CODE_KEY, postalCode);
        }

        if (adSize != null) {
            targetingInfo.put(AD_SIZE_KEY, adSize);
        }
        return targetingInfo;
    }

    @Override
    public void onDestroy() {
        if (mAdView != null) {
            Timber.d(String.format("in onDestroy with adView=%s and adView Parent=%s",
                    mAdView, mAdView.getParent()));
            mAdView.destroy();
            // Clearing the field makes the next getAdView create a fresh view and initialise the
            // SDK again.
            mAdView = null;
        } else {
            Timber.d("In adView onDestory but adView is already null");
        }
        Activity activity = wActivity.get();
        if (null != activity) {
            Timber.d("Uninitializing AdMarvel SDK due to onDestroy invocation");
            // Uses the activity remembered from the last getAdView. The reference is then cleared,
            // so a second onDestroy only logs a warning.
            AdMarvelUtils.uninitialize(activity);
            wActivity = new WeakReference<Activity>(null);
        } else {
            Timber.w("Unable to uninitialize AdMarvel SDK because owning activity WeakReference is gone");
        }

    }

    @Override
    public void onPause() {
        Timber.d(String.format("onPause called with mAdView=%s and activity=%s", mAdView, wActivity.get()));
        Activity activity = wActivity.get();
        // Needs both the activity and the view, so before the first request or after onDestroy
        // only a warning is logged.
        if (activity != null && mAdView != null) {
            mAdView.pause(activity);
        } else {
            Timber.w(String.format("Unable to pause AdMarvelView Activity=%s, mAdView=%s", activity, mAdView));
        }

    }

    @Override
    public void onResume() {
        Timber.d(String.format("onResume called with mAdView=%s and activity=%s", mAdView, wActivity.get()));
        Activity activity = wActivity.get();
        if (activity != null && mAdView != null) {
            mAdView.resume(activity);
        } else {
            Timber.w(String.format("Unable to resume AdMarvelView Activity=%s, mAdView=%s", activity, mAdView));
        }

    }

    @Override
    public void requestBannerAd(
            final Context context,
            final CustomEventBannerListener listener,
            String serverParameter,
            AdSize adSize,
            com.google.android.gms.ads.mediation.MediationAdRequest mediationAdRequest,
            Bundle customEventExtras) {
        com.obdaro.android.tools.data.Preconditions.checkOnMainThread();
        // The '|' must appear after index 0: "123|abc" passes, while "|abc" and "123" throw
        // IllegalArgumentException before any view work.
        Preconditions.checkArgument(serverParameter.indexOf('|') > 0);
        final AdMarvelInfo info = new AdMarvelInfo(serverParameter);
        Timber.d("Making request with partner id: " + info.getPartnerId() + " site id: " + info.getSiteId() + " object id: " + this);
        try {
            final AdMarvelView adView = getAdView(context);
            // The same adView is handed to onAdLoaded. The click, close, expand and request
            // callbacks only log.
            adView.setListener(new AdMarvelView.AdMarvelViewListener() {

                @Override
                public void onClickAd(AdMarvelView arg0, String arg1) {
                    Timber.d("onClickAd");
                }

                @Override
                public void onClose() {
                    Timber.d("onClose");

                }

                @Override
                public void onExpand() {
                    Timber.d("onExpand");

                }

                @Override
                public void onFailedToReceiveAd(AdMarvelView arg0, int arg1, AdMarvelUtils.ErrorReason arg2) {
                    Timber.d("onFailedToREceiveAd error code:" + arg1 + " reason:" + arg2);
                    // AdMarvel's numeric error code is passed to Google unchanged as the failure
                    // code.
                    listener.onAdFailedToLoad(arg1);

                }

                @Override
                public void onReceiveAd(AdMarvelView arg0) {
                    Timber.d("onReceiveAd");
                    listener.onAdLoaded(adView);
                }

                @Override
                public void onRequestAd(AdMarvelView arg0) {
                    Timber.d("onRequestAd");
                }
            });

            // The ad size is always sent as "BANNER", whatever AdSize the mediation call supplied.
            Map<String, Object> targetingInfo = convertAdMobTargetingInfo(mediationAdRequest, customEventExtras, AD_SIZE_BANNER);
            adView.requestNewAd(targetingInfo, info.getPartnerId(), info.getSiteId());
        } catch (Exception e) {
            // Exceptions from view creation or the request are logged here, and the listener
            // receives no callback for them.
            Timber.d("Exception: " + e);
        }
    }


    /**
     * Holds the partner and site ids parsed from the mediation server parameter.
     */
    private static class AdMarvelInfo {
        private final String mPartnerId;
        private final String mSiteId;

        public AdMarvelInfo(String infoString) {
            // Repeats the caller's check so the constructor keeps its own precondition.
            Preconditions.checkArgument(infoString.indexOf('|') > 0);
            // Splits at the first '|': "1|2|3" gives partner "1" and site "2|3", and "123|" gives
            // an empty site id.
            int sep = infoString.indexOf('|');
            this.mPartnerId = infoString.substring(0, sep);
            this.mSiteId = infoString.substring(sep + 1);
        }

        public String getPartnerId() {
            return mPartnerId;
        }

        public String getSiteId() {
            return mSiteId;
        }
    }
}
