/*
 * Reports each lifecycle step of an activity to the shared MLNSession and keeps a reference to it
 * between onCreate and onDestroy. onPause also queues a store of the session with the application
 * context. getSession throws an IllegalStateException in place of returning null. Its message says
 * whether onCreate never set the session or onDestroy already cleared it.
 */
package com.obdaro.android.mln.application;

import android.os.Bundle;

import com.obdaro.android.mln.session.MLNSession;

public class MLNSessionActivity extends MLNBaseActivity {

    private MLNSession session = null;
    /**
     * These flags only pick the message of the exception thrown by getSession.
     */
    private boolean created = false;
    private boolean destroyed = false;

    protected MLNSession getSession() {
        if (session == null) {
            if (!created) {
                throw new IllegalStateException("A call has not been made to onCreate() yet so the session is null");
            } else if (destroyed) {
                throw new IllegalStateException("A call to onDestroy has already been made and the session cannot be used after that point");
            } else {
                throw new IllegalStateException("Session is null for some unknown reason");
            }
        }
        return session;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A finishing activity gets no session, and created stays false.
        if (!isFinishing()) {
            session = MLNSession.getExistingInstance(this);
            // Creation is recorded right after the existing session is fetched.
            session.recordActivityCreated(this);
            created = true;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (session != null) {
            session.recordActivityDestroyed(this);
            session = null;
        }
        // This is set even when no session was ever attached.
        this.destroyed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        final MLNSession session = getSession();
        session.recordActivityPaused(this);
        // The store is queued on every pause, after the pause is recorded.
        session.queueStore(this.getApplication());
    }

    @Override
    protected void onResume() {
        super.onResume();
        final MLNSession session = getSession();
        session.recordActivityResumed(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        final MLNSession session = getSession();
        session.recordActivityStarted(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        final MLNSession session = getSession();
        session.recordActivityStopped(this);
    }


}
