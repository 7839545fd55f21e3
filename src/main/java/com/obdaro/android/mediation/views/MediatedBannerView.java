/*
 * Shows one banner at a time, picked from the adapters a blueprint builds for this slot. Callers
 * run initialize and start, then forward pause, resume and destroy. Each rotation enters through
 * rotate, after which requestFrom asks the adapters round-robin; each request runs on the io
 * scheduler and its answer is handled on the main thread. A fill goes to show, which schedules the
 * next rotation after the display interval. Asking every adapter without a fill goes to onNoFill,
 * which schedules a retry.
 */
package com.obdaro.android.mediation.views;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;

import com.obdaro.android.mediation.MediatedAdType;
import com.obdaro.android.mediation.adapters.AdAdvisor;
import com.obdaro.android.mediation.adapters.BannerClientAdapter;
import com.obdaro.android.mediation.adapters.BaseClientAdapter;
import com.obdaro.android.mediation.plans.Blueprint;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import timber.log.Timber;

/**
 * A banner slot that rotates through the ad networks of its blueprint. Each rotation asks the
 * networks in turn until one fills; the filled banner stays for the network's display interval.
 * While nothing has filled, the slot shows only its placeholder.
 */
public class MediatedBannerView extends FrameLayout {

    /**
     * Seconds before a rotation in which no network filled is tried again.
     */
    private static final int NO_FILL_RETRY_SECONDS = 15;

    /**
     * Called from show with the filling adapter's network name, or from onNoFill when nothing
     * filled, including a slot with no adapters.
     */
    public interface OnBannerAdRotationListener {
        void onAdRotationWithoutSelection();

        void onRotationWithSelection(String networkName);
    }

    /**
     * Tied to the main looper, so scheduled rotations run on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mRotation = new Runnable() {
        @Override
        public void run() {
            rotate();
        }
    };

    private List<BannerClientAdapter> mAdapters = ImmutableList.of();
    private AdAdvisor mAdvisor = null;
    private OnBannerAdRotationListener mListener = null;
    /**
     * Non-null only while a request is in flight; rotate returns while it is set, so requests
     * never overlap.
     */
    private Subscription mRequest = null;
    /**
     * Carries over between rotations: if adapter 0 fills, the next rotation starts with adapter 1.
     */
    private int mNextAdapter = 0;
    private boolean mDebugMode = false;
    private boolean mStarted = false;
    private boolean mPaused = false;

    public MediatedBannerView(Context context) {
        super(context);
    }

    public MediatedBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MediatedBannerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDebugMode(boolean debugMode) {
        mDebugMode = debugMode;
    }

    /**
     * Builds the blueprint's adapters for this slot. The view must live in an activity, which the
     * adapters are initialized with.
     */
    public void initialize(Blueprint blueprint, MediatedAdType type, AdAdvisor advisor,
                           @DrawableRes int placeholder) {
        Preconditions.checkNotNull(blueprint);
        mAdvisor = Preconditions.checkNotNull(advisor);
        setBackgroundResource(placeholder);
        // Throws ClassCastException if the view's context is not itself an Activity, for example a
        // wrapper around one.
        Activity activity = (Activity) getContext();
        mAdapters = blueprint.createAdapters(type);
        for (BannerClientAdapter adapter : mAdapters) {
            adapter.configure();
            adapter.initialize(activity);
        }
    }

    public void setOnAdRotationListener(@Nullable OnBannerAdRotationListener listener) {
        mListener = listener;
    }

    /**
     * If pause ran first, rotate returns at once and the first rotation waits for resume.
     */
    public void start() {
        mStarted = true;
        rotate();
    }

    /**
     * Unsubscribing the in-flight request drops its answer and clears mRequest, so resume can
     * start a fresh rotation.
     */
    public void pause() {
        mPaused = true;
        cancelRotation();
        for (BannerClientAdapter adapter : mAdapters) {
            adapter.pause();
        }
    }

    public void resume() {
        mPaused = false;
        for (BannerClientAdapter adapter : mAdapters) {
            adapter.resume();
        }
        // Rotates at once rather than waiting out the remaining display interval, since pause
        // removed the scheduled rotation.
        rotate();
    }

    public void destroy() {
        // With mStarted false, a later resume leaves the slot idle until start runs again.
        mStarted = false;
        cancelRotation();
        removeAllViews();
        for (BannerClientAdapter adapter : mAdapters) {
            adapter.destroy();
        }
        mAdapters = ImmutableList.of();
    }

    private void cancelRotation() {
        mHandler.removeCallbacks(mRotation);
        if (mRequest != null) {
            mRequest.unsubscribe();
            mRequest = null;
        }
    }

    private void rotate() {
        if (!mStarted || mPaused || mRequest != null) {
            return;
        }
        mHandler.removeCallbacks(mRotation);
        if (mAdapters.isEmpty()) {
            // A plan without networks never fills: the slot keeps its placeholder.
            onNoFill(false);
        } else {
            requestFrom(0);
        }
    }

    /**
     * Asks the next adapter in turn; tried counts the adapters already asked in this rotation.
     */
    private void requestFrom(final int tried) {
        // Each adapter has been asked or skipped. With three adapters and mNextAdapter at 2,
        // adapters 2, 0 and 1 are tried before tried reaches 3.
        if (tried >= mAdapters.size()) {
            onNoFill(true);
            return;
        }
        final BannerClientAdapter adapter = mAdapters.get(mNextAdapter);
        mNextAdapter = (mNextAdapter + 1) % mAdapters.size();
        // Adapters that are not READY are skipped but still count as tried, so the walk stops
        // after one pass.
        if (adapter.getState() != BaseClientAdapter.AdapterState.READY) {
            requestFrom(tried + 1);
            return;
        }
        Callable<BaseClientAdapter.AdResponse> request =
                adapter.makeAdRequest(mAdvisor.getAdRequestParams(), mAdvisor.getLocation());
        mRequest = Observable.fromCallable(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<BaseClientAdapter.AdResponse>() {
                    @Override
                    public void call(BaseClientAdapter.AdResponse response) {
                        mRequest = null;
                        if (response == BaseClientAdapter.AdResponse.FILLED) {
                            show(adapter);
                        } else {
                            requestFrom(tried + 1);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        mRequest = null;
                        // A failed request is logged and handled like NOT_FILLED, moving on to the
                        // next adapter in this rotation.
                        Timber.w(throwable, "Ad request failed: " + adapter.getDescription());
                        requestFrom(tried + 1);
                    }
                });
    }

    private void show(BannerClientAdapter adapter) {
        View adView = adapter.getAdView();
        // A View can have only one parent, so a banner still attached elsewhere is removed first;
        // addView would throw otherwise.
        if (adView.getParent() instanceof ViewGroup) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
        removeAllViews();
        addView(adView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
        adapter.onImpression();
        if (mDebugMode) {
            Timber.d("Banner filled by " + adapter.getDebugId());
        }
        if (mListener != null) {
            mListener.onRotationWithSelection(adapter.getActiveNetworkName());
        }
        // Converts seconds to milliseconds as a long: an interval of 30 schedules the next
        // rotation after 30000 ms.
        mHandler.postDelayed(mRotation, adapter.getDisplayInterval() * 1000L);
    }

    /**
     * retry is false only for a slot without adapters, which then never schedules another
     * rotation; otherwise rotate runs again after 15000 ms.
     */
    private void onNoFill(boolean retry) {
        if (mListener != null) {
            mListener.onAdRotationWithoutSelection();
        }
        if (retry) {
            mHandler.postDelayed(mRotation, NO_FILL_RETRY_SECONDS * 1000L);
        }
    }
}
