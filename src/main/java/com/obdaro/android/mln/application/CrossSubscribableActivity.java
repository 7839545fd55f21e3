package com.obdaro.android.mln.application;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.obdaro.android.ui.application.AppStateManager;

import timber.log.Timber;

/**
 * The AppCompat screens' base, with the same expiry as {@link ExpirableActivity}: when the app
 * state is gone or the session has been idle too long, the app restarts from loading and
 * subclasses check {@link #isExpiring()} before building anything.
 */
public abstract class CrossSubscribableActivity extends AppCompatActivity {

    private boolean expiring = false;

    protected boolean isExpiring() {
        return expiring;
    }

    /**
     * The flag is set before restartApp so subclasses see isExpiring as true when they check.
     */
    private void expire() {
        Timber.i("%s expired, restarting the app", getClass().getSimpleName());
        expiring = true;
        AppStateManager.INSTANCE.restartApp(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Checked after super.onCreate; an activity that is already finishing is left alone.
        if (!isFinishing() && ExpirableActivity.shouldExpire(this)) {
            expire();
        }
    }

    @Override
    protected void onResume() {
        // The flag stops a second restart when a screen expired in onCreate goes on to resume.
        if (!expiring && !isFinishing() && ExpirableActivity.shouldExpire(this)) {
            expire();
        }
        super.onResume();
    }
}
