package com.obdaro.android.tools.data;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

/**
 * Google Play services checks.
 */
public class PlayServicesUtils {

    private PlayServicesUtils() {
    }

    /**
     * True when Play services are installed, enabled and current enough for this app.
     */
    public static boolean isGooglePlayServicesAvailable(final Context context) {
        // Any other result, such as missing, disabled or needing an update, gives false. No dialog
        // or prompt is shown here.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
                == ConnectionResult.SUCCESS;
    }
}
