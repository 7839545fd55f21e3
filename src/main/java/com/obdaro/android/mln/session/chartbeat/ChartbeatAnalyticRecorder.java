package com.obdaro.android.mln.session.chartbeat;

import android.app.Activity;
import android.content.Context;

import com.obdaro.android.mln.session.ReadableSessionInfo;
import com.obdaro.android.mln.session.events.BaseEventRecorder;
import com.obdaro.android.mln.session.events.Event;
import com.obdaro.android.mln.session.events.view.ViewEvent;

import timber.log.Timber;

/**
 * Chartbeat analytics for the configured account and domain. The Chartbeat SDK is not part of
 * this build, so the recorder only logs the screen views and activity changes it would report.
 */
public class ChartbeatAnalyticRecorder extends BaseEventRecorder {

    private final String mAccountId;
    private final String mDomain;

    public ChartbeatAnalyticRecorder(final Context appContext, final String accountId, final String domain) {
        super();
        mAccountId = accountId;
        mDomain = domain;
        Timber.d("Chartbeat: set up for account %s on %s", accountId, domain);
    }

    @Override
    public void startSession(final Context context, final String appName, final String appVersion, final ReadableSessionInfo info) {
        Timber.d("Chartbeat: session %s started for %s on %s", info.getSessionId(), mAccountId, mDomain);
    }

    @Override
    public void onEvent(final Event event) {
        // Chartbeat measures what is on screen, so only screen views are passed on.
        if (event instanceof ViewEvent) {
            Timber.d("Chartbeat: track view %s", event);
        }
    }

    @Override
    public void onActivityResumed(final Activity activity) {
        Timber.d("Chartbeat: user interacting in %s", activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityPaused(final Activity activity) {
        Timber.d("Chartbeat: user left %s", activity.getClass().getSimpleName());
    }
}
