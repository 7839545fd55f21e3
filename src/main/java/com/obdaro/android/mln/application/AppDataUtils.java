/*
 * Fills placeholder tokens in a ModifiableURL with app, device, location and session values. Each
 * method replaces only the first match of each token, so a URL that repeats a token keeps the
 * later copies. When no location is known, the -999 values used by applyDefaultLocationData stand
 * in for latitude and longitude.
 */
package com.obdaro.android.mln.application;

import android.content.Context;
import android.location.Location;

import com.obdaro.android.mln.application.user.UserID;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.ui.application.AppStateManager;
import com.obdaro.utils.url.ModifiableURL;
import com.google.common.base.Preconditions;

import javax.annotation.Nullable;

public class AppDataUtils {

    public static void applyAppAndPhoneData(@Nullable Context context, ModifiableURL url, boolean allowTrackingData) {
        Preconditions.checkNotNull(url);
        //Device type
        url.replaceFirstMatchingValue("_DEVICE_TYPE_ID_", "1");
        //App version
        url.replaceFirstMatchingValue("_APP_VERSION_", "v4.17.0.6");
        //Device Android Version
        url.replaceFirstMatchingValue("_DEVICE_VERSION_", AppStateManager.INSTANCE.getOsVersion());
        // With a null context the device-id token is left in the URL unreplaced.
        if (context != null) {
            //Hashed device id
            url.replaceFirstMatchingValue("_DEVICE_UUID_", UserID.getUuidHash(context, allowTrackingData));
        }
        //web services version
        url.replaceFirstMatchingValue("_WS_VERSION_", "3");
        //Device model
        url.replaceFirstMatchingValue("_DEVICE_DESC_", AppStateManager.INSTANCE.getPhoneModel());
    }

    public static void applyDefaultLocationData(ModifiableURL url) {
        Preconditions.checkNotNull(url);
        url.replaceFirstMatchingValue("_LATITUDE_", "-999");
        url.replaceFirstMatchingValue("_LONGITUDE_", "-999");
    }

    public static void applyLocationData(ModifiableURL url) {
        Preconditions.checkNotNull(url);
        // This reads the location from AppStateManager; the two-argument overload takes the
        // location from the caller instead.
        Location loc = AppStateManager.INSTANCE.getDetectedLocation();
        if (loc != null) {
            url.replaceFirstMatchingValue("_LATITUDE_", Double.toString(loc.getLatitude()));
            url.replaceFirstMatchingValue("_LONGITUDE_", Double.toString(loc.getLongitude()));
        } else {
            url.replaceFirstMatchingValue("_LATITUDE_", "-999");
            url.replaceFirstMatchingValue("_LONGITUDE_", "-999");
        }
    }

    public static void applyLocationData(ModifiableURL url, Location location) {
        Preconditions.checkNotNull(url);
        // Unlike the one-argument form, a null location fails here instead of falling back.
        Preconditions.checkNotNull(location);
        url.replaceFirstMatchingValue("_LATITUDE_", Double.toString(location.getLatitude()));
        url.replaceFirstMatchingValue("_LONGITUDE_", Double.toString(location.getLongitude()));
    }

    public static void applyRunData(ModifiableURL url, Context context) {
        Preconditions.checkNotNull(url);
        Preconditions.checkNotNull(context);
        // This uses the session that already exists for the context, and puts its id into the run
        // token.
        url.replaceFirstMatchingValue("_RUN_ID_", MLNSession.getExistingInstance(context).getSessionId());
    }
}
