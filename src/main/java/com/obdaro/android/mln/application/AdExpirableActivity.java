/*
 * Base activity that sets up a mediated banner ad and supplies ad targeting data. onCreate picks
 * an ad fill option from shared preferences and app settings, unless the activity is finishing or
 * its session is expiring. A subclass then calls preparedForAds once its layout, which holds an
 * adStub ViewStub, is in place. That call inflates and starts the banner, then runs the
 * onPrepareForAdsComplete hook. onPause and onResume pause and resume the banner and detach and
 * re-attach this activity as its rotation listener; onDestroy destroys it. startActivityForResult
 * also reports launches of activities tied to an ad network to an optional interstitial listener.
 */
package com.obdaro.android.mln.application;

import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import androidx.annotation.Nullable;
import android.view.View;
import android.view.ViewStub;

import com.obdaro.android.mediation.MediatedAdType;
import com.obdaro.android.mediation.adapters.AdAdvisor;
import com.obdaro.android.mediation.plans.Blueprint;
import com.obdaro.android.mediation.views.MediatedBannerView;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.ads.AdNetworkFillOption;
import com.obdaro.android.mln.ads.AdNetworkType;
import com.obdaro.android.mln.ads.mediation.BlueprintFactory;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.session.events.internal.BannerAdRotationEvent;
import com.obdaro.android.ui.application.AppStateManager;
import com.obdaro.mlndata.content.SettingRetriever;

import org.threeten.bp.Clock;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

import timber.log.Timber;

public abstract class AdExpirableActivity extends ExpirableActivity
        implements AdAdvisor, MediatedBannerView.OnBannerAdRotationListener {

    private static final String TAG = AdExpirableActivity.class.getSimpleName();
    /**
     * Stays null if onCreate skipped ad setup because the activity was finishing or expiring.
     */
    private AdNetworkFillOption mAdOption = null;
    /**
     * Set once preparedForAds has run its setup branch, even when banners are disabled, so the
     * stub is never inflated twice.
     */
    private boolean mPrepared = false;

    protected MediatedBannerView mAdView;
    private InterstitialAdListener mInterstitialListener;

    protected final boolean areAdsPrepared() {
        return mPrepared;
    }

    @Nonnull
    protected AdNetworkFillOption getAdNetworkFillOption() {
        // Null here means onCreate has not run yet or skipped ad setup.
        if (mAdOption == null) {
            throw new IllegalStateException("Cannot call for ad fill option without first completing onCreate");
        }
        return mAdOption;
    }

    public abstract String getCategoryId();

    public abstract String getSubcategoryId();

    @Override
    public final Map<String, String> getAdRequestParams() {
        Map<String, String> advice = new HashMap<>();
        advice.put("catId", getCategoryId());
        advice.put("feedId", getSubcategoryId());

        // Null names become empty strings, so every value in the map is non-null.
        String categoryName = getCategoryName();
        if (categoryName == null) categoryName = "";
        advice.put("catName", categoryName);

        String subcategoryName = getSubcategoryName();
        if (subcategoryName == null) subcategoryName = "";
        advice.put("subcatName", subcategoryName);
        return advice;
    }

    @Nullable
    public abstract String getCategoryName();

    @Nullable
    public abstract String getSubcategoryName();

    @SuppressWarnings("SameReturnValue")
    @Override
    public final String getContentTag() {
        return "default";
    }

    @Override
    public final Location getLocation() {
        return AppStateManager.INSTANCE.getDetectedLocation();
    }

    protected void hideAd() {
        if (mAdView != null) {
            timber.log.Timber.d("hideAd setting to Gone");
            mAdView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAdRotationWithoutSelection() {
        //do nothing
    }

    @Override
    public void onRotationWithSelection(String networkName) {

        MLNSession session = getSession();
        Clock clock = session.getClock();
        // The event uses the session clock's current instant and the network that was shown.
        BannerAdRotationEvent event = new BannerAdRotationEvent(clock.instant(), networkName, true);
        session.recordEvent(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Ad setup is skipped for an activity that is already finishing.
        if (!isFinishing()) {
            if (isExpiring()) {
                Timber.d("onCreate: Expiring session so skiping ad config");
            } else {
                SharedPreferences prefs = AppStateManager.INSTANCE.getSharedPreferences(this);
                SettingRetriever settings = AppStateManager.INSTANCE.getAppData().getSettings();
                mAdOption = AdNetworkFillOption.getFillOption(prefs, settings);
                Timber.d("onCreate: Detecting ad preference for activity: " + mAdOption);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mAdView != null) {
            mAdView.destroy();
            mAdView = null;
        }
    }

    @Override
    protected void onPause() {
        timber.log.Timber.d("onPause");
        super.onPause();
        if (isExpiring()) {
            Timber.d("onPause: Expiring session so skiping ad config");
        } else if (mAdView != null) {
            mAdView.pause();
            // The listener is detached so no rotation events are recorded while paused.
            mAdView.setOnAdRotationListener(null);
            // Only a VISIBLE banner is made INVISIBLE, so a banner hidden with GONE through hideAd
            // stays GONE.
            if (mAdView.getVisibility() == View.VISIBLE) {
                timber.log.Timber.d("onPause: setting to invisible in onPause");
                mAdView.setVisibility(View.INVISIBLE);
            }
        }
    }

    @SuppressWarnings("EmptyMethod")
    protected void onPrepareForAdsComplete(AdNetworkFillOption mAdOption) {
        //hook for subclasses
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isExpiring()) {
            Timber.d("onResume: Expiring session so skiping ad config");
        } else if (mAdView != null) {
            MLNSession session = getSession();
            mAdView.setDebugMode(session.inDebugMode());
            mAdView.setOnAdRotationListener(this);
            // This reverses only the INVISIBLE state set in onPause, so an ad hidden with hideAd
            // is not shown again.
            if (mAdView.getVisibility() == View.INVISIBLE) {
                timber.log.Timber.d("onResume: setting to visible in onResume");
                mAdView.setVisibility(View.VISIBLE);
            }
            mAdView.resume();
        }
    }

    protected void preparedForAds() {
        if (isExpiring()) {
            Timber.d("preparedForAds: Expiring session so skiping ad config");
        } else if (mPrepared) {
            Timber.d("preparedForAds: Already prepared session so skiping ad config");
        } else if (mAdView == null && mAdOption != null) {
            if (mAdOption.enableBannerAds()) {
                ViewStub stub = (ViewStub) findViewById(R.id.adStub);
                // The stub is replaced by the inflated banner; the mPrepared guard keeps this from
                // running a second time.
                mAdView = (MediatedBannerView) stub.inflate();
                MLNSession session = MLNSession.getExistingInstance(this);
                mAdView.setDebugMode(session.inDebugMode());
                Blueprint bp = BlueprintFactory.getInstance(mAdOption);
                mAdView.initialize(
                        bp,
                        MediatedAdType.BANNER,
                        this,
                        R.drawable.ad_placeholder_nine);
                mAdView.setOnAdRotationListener(this);
                mAdView.start();
                Timber.d("postSetContentView: configured ad view");
            }
            mPrepared = true;
            // The hook runs whether or not a banner was created.
            onPrepareForAdsComplete(mAdOption);

        } else {
            Timber.d("postSetContentView: no ad view to configure");
        }
    }

    public void setOnInterstitialListener(InterstitialAdListener listener) {

        mInterstitialListener = listener;
    }

    protected void showAd() {
        if (mAdView != null) {
            timber.log.Timber.d("showAd setting to Visible");
            mAdView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {

        // Only explicit intents, which name a component class, can be matched to an ad network
        // type.
        if (intent.getComponent() != null && mInterstitialListener != null) {
            String activityName = intent.getComponent().getClassName();
            AdNetworkType type = AdNetworkType.getTypeForActivity(activityName);
            if (type != null) {
                mInterstitialListener.onInterstitialActivityLaunched(type);
            }
        }
        // The listener is told before the launch is passed on.
        super.startActivityForResult(intent, requestCode, options);
    }

    public interface InterstitialAdListener {

        void onInterstitialActivityLaunched(AdNetworkType type);
    }
}
