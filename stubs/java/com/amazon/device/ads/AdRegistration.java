// Stand-in for the Amazon Publisher Services (A9) SDK's registration class
// (com.amazon.device.ads.AdRegistration), which no Maven Central package in the build provides.
// Only the members the app calls.
package com.amazon.device.ads;

import android.content.Context;

public final class AdRegistration {
    private static AdRegistration instance;

    private final String appKey;

    private AdRegistration(String appKey) {
        this.appKey = appKey;
    }

    /** Registers the app key; later calls keep the first registration. */
    public static synchronized AdRegistration getInstance(String appKey, Context context) {
        if (instance == null) {
            instance = new AdRegistration(appKey);
        }
        return instance;
    }
}
