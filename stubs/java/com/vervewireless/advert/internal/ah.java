// Stand-in for an internal helper of the Verve ad SDK (com.vervewireless.advert.internal.ah, its
// obfuscated name, as the app's custom events call it), which no registry serves. Only the members
// called: a(...) gives the custom event's parameters from MoPub's server extras, d(...) tells a
// tablet.
package com.vervewireless.advert.internal;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public final class ah {
    private ah() {
    }

    public static Map<String, String> a(Map<String, String> serverExtras) {
        return serverExtras == null ? new HashMap<>() : new HashMap<>(serverExtras);
    }

    public static boolean d(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }
}
