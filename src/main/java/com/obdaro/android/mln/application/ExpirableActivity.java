package com.obdaro.android.mln.application;

import android.app.Activity;
import android.os.Bundle;

import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.ui.application.AppStateManager;

import timber.log.Timber;

/**
 * Activity that only runs on a loaded app with a live session. If the app state is gone (the
 * process was restarted under a restored activity) or the session has been idle longer than
 * {@link MLNSession#APP_TIMEOUT_LENGTH}, the activity expires: the app is restarted from the
 * loading screen and this activity finishes. Subclasses check {@link #isExpiring()} before
 * building anything.
 */
public abstract class ExpirableActivity extends MLNSessionActivity {

    /**
     * Never reset: an instance asks for at most one restart.
     */
    private boolean expiring = false;

    protected boolean isExpiring() {
        return expiring;
    }

    /** Whether the app state is gone or the session has been idle too long. */
    static boolean shouldExpire(Activity activity) {
        // When loading is not complete the session is not asked, as the check stops at the first
        // part.
        return !AppStateManager.INSTANCE.isLoadingComplete()
                || MLNSession.getExistingInstance(activity).isExpired(MLNSession.APP_TIMEOUT_LENGTH);
    }

    private void expire() {
        Timber.i("%s expired, restarting the app", getClass().getSimpleName());
        // Set before the restart so isExpiring is already true for subclasses that check after
        // super.onCreate.
        expiring = true;
        AppStateManager.INSTANCE.restartApp(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Decided before the session records this activity, which would refresh the session.
        final boolean shouldExpire = shouldExpire(this);
        super.onCreate(savedInstanceState);
        // A finishing activity does not trigger a restart.
        if (shouldExpire && !isFinishing()) {
            expire();
        }
    }

    @Override
    protected void onResume() {
        // Checked before the session records the resume, which would refresh the session.
        if (!expiring && !isFinishing() && shouldExpire(this)) {
            expire();
        }
        super.onResume();
    }
}
