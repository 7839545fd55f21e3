// Stand-in for the Nativo Android SDK's entry class (net.nativo.sdk.NativoSDK), which no Maven
// Central package provides. Only the members the app calls; they do nothing here, and no section
// ever has an ad (no fill).
package net.nativo.sdk;

import android.content.Context;

public final class NativoSDK {
    private NativoSDK() {
    }

    public static void init(Context context) {
    }

    public static void enableDevLogs(boolean enabled) {
    }

    /** Tracks the ad's impressions on the view that shows it (never called here: no ad is handed out). */
    public static void trackAdView(android.view.View view, net.nativo.sdk.ntvcore.NtvAdData ad) {
    }

    /** The ad for the section, or null when it has none (always, here). */
    public static net.nativo.sdk.ntvcore.NtvAdData getAdForSection(String sectionUrl, Context context) {
        return null;
    }
}
