package com.obdaro.android.mln.session;

import android.app.Activity;
import android.content.Context;

import com.obdaro.android.mln.session.events.Event;

/**
 * Receives the session's start and end, its events and the activity lifecycle, and passes them to
 * one analytics destination.
 */
public interface EventRecorder {

    /**
     * Called when an existing session is restored, without starting a new one.
     */
    void attach(Context context, String appName, String appVersion);

    void startSession(Context context, String appName, String appVersion, ReadableSessionInfo info);

    void endSession(Context context, ReadableSessionInfo info);

    void onEvent(Event event);

    void onActivityCreated(Activity activity);

    void onActivityDestroyed(Activity activity);

    void onActivityStarted(Activity activity);

    void onActivityResumed(Activity activity);

    void onActivityPaused(Activity activity);

    void onActivityStopped(Activity activity);
}
