// Stand-in for the Nativo Android SDK's entry class (net.nativo.sdk.NativoSDK), which no Maven
// Central package provides. Only the members the app calls; they do nothing here.
package net.nativo.sdk;

import android.content.Context;

public final class NativoSDK {
    private NativoSDK() {
    }

    public static void init(Context context) {
    }

    public static void enableDevLogs(boolean enabled) {
    }
}
