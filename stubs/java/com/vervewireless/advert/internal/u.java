// Stand-in for the Verve ad SDK's internal log (com.vervewireless.advert.internal.u, its obfuscated
// name, as the app's custom events call it), which no registry serves: a(...) logs debug, c(...)
// errors.
package com.vervewireless.advert.internal;

import android.util.Log;

public final class u {
    private static final String TAG = "Verve";

    private u() {
    }

    public static void a(String message) {
        Log.d(TAG, message);
    }

    public static void c(String message) {
        Log.e(TAG, message);
    }
}
