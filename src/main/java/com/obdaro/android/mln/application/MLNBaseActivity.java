package com.obdaro.android.mln.application;

import androidx.fragment.app.FragmentActivity;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

/**
 * Root of the app's older activities (front page, category viewer, article reader, gallery, debug
 * and app-open ad screens). They are framework activities: they use the framework action bar
 * (getActionBar) and fragment manager (getFragmentManager). They are FragmentActivities so that
 * the reader can host the current paywall sign-in (an androidx fragment and a Compose view).
 */
public abstract class MLNBaseActivity extends FragmentActivity {

    private final CompositeSubscription lifecycleSubscriptions = new CompositeSubscription();

    /** Work that lives as long as this activity: it is unsubscribed when the activity is destroyed. */
    protected void addLifecycleSubscription(Subscription subscription) {
        lifecycleSubscriptions.add(subscription);
    }

    @Override
    protected void onDestroy() {
        // Subscriptions end before the framework teardown runs, so their callbacks do not reach a
        // destroyed activity.
        lifecycleSubscriptions.clear();
        super.onDestroy();
    }
}
