package com.obdaro.android.tools.data;

import android.os.Looper;

public enum Preconditions {
    ;

    /** Fails when called on the main thread, for work that blocks. */
    public static void checkNotMainThread(String message) {
        // A thread without a looper has a null myLooper, so it passes as off the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException(message);
        }
    }

    /** Fails when called off the main thread, for work on views. */
    public static void checkOnMainThread() {
        // The same holds here: null never equals the main looper, so threads without a looper fail
        // this check.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Not on the main thread");
        }
    }
}
