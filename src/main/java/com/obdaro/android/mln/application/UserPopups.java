package com.obdaro.android.mln.application;

import android.app.Activity;
import android.content.SharedPreferences;

import com.obdaro.android.mln.frontpage.MarketReviewFragment;
import com.obdaro.android.mln.frontpage.PushNotificationOptInFragment;
import com.obdaro.android.ui.application.AppStateManager;
import com.obdaro.android.ui.application.ModuleManager;

/**
 * The prompts a root screen may show when it opens, at most one at a time: the push opt-in
 * question while the user has not answered it on a push-enabled app, else the "rate this app"
 * request, once, after the app has been opened {@link #REVIEW_OPEN_COUNT} times.
 */
public final class UserPopups {
    private static final String TAG_PUSH_OPT_IN = "UserPopups.PUSH_OPT_IN";
    private static final String TAG_MARKET_REVIEW = "UserPopups.MARKET_REVIEW";
    /**
     * The review request comes once the open count reaches 10, e.g. on the tenth open, not before.
     */
    private static final int REVIEW_OPEN_COUNT = 10;
    /** Opt-in status of a user who has not answered yet (see Persistence.getUserOptInStatus). */
    private static final int OPT_IN_UNANSWERED = 3;

    private UserPopups() {
    }

    public static void launchUserPopups(Activity activity) {
        // The framework fragment manager, as both prompts are framework dialog fragments shown on
        // the older activities.
        final android.app.FragmentManager manager = activity.getFragmentManager();
        // A prompt restored with the activity is still showing.
        if (manager.findFragmentByTag(TAG_PUSH_OPT_IN) != null
                || manager.findFragmentByTag(TAG_MARKET_REVIEW) != null) {
            // Only one prompt at a time: nothing new while a restored one is up.
            return;
        }
        final SharedPreferences prefs = AppStateManager.INSTANCE.getSharedPreferences(activity);
        // The push question takes precedence; the review request is considered only when no push
        // question is due.
        if (ModuleManager.INSTANCE.getPushModule().getCanPush()
                && Persistence.getUserOptInStatus(prefs) == OPT_IN_UNANSWERED) {
            PushNotificationOptInFragment.newInstance().show(manager, TAG_PUSH_OPT_IN);
        } else if (Persistence.getAppOpenCount(prefs) >= REVIEW_OPEN_COUNT
                && Persistence.getAppReviewRequestTime(prefs) == 0) {
            // Stored before the dialog shows: a non-zero time means already asked, so the request
            // is made once whatever the answer.
            Persistence.setAppReviewRequestTime(prefs, System.currentTimeMillis());
            new MarketReviewFragment().show(manager, TAG_MARKET_REVIEW);
        }
    }
}
