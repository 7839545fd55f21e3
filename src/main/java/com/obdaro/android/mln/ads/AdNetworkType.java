package com.obdaro.android.mln.ads;

import javax.annotation.Nullable;

/**
 * The ad networks the app reports on, with the id sent in ad metrics and, for networks that show
 * interstitials in an activity of their own, that activity's class name.
 */
public enum AdNetworkType {
    /**
     * Without an interstitial activity, getTypeForActivity never returns this network.
     */
    ADAGOGO("adagogo", null),
    DFP("dfp", "com.google.android.gms.ads.AdActivity"),
    ADMARVEL("admarvel", "com.admarvel.android.ads.AdMarvelActivity");

    private final String value;
    @Nullable
    private final String interstitialActivity;

    AdNetworkType(String value, @Nullable String interstitialActivity) {
        this.value = value;
        this.interstitialActivity = interstitialActivity;
    }

    public String getValue() {
        return value;
    }

    /**
     * The network whose interstitial activity has this class name, or null.
     */
    @Nullable
    public static AdNetworkType getTypeForActivity(String activityClassName) {
        for (AdNetworkType type : values()) {
            // The full class name must match exactly; a null argument matches no network.
            if (type.interstitialActivity != null && type.interstitialActivity.equals(activityClassName)) {
                return type;
            }
        }
        // Also null for activities that belong to none of these networks.
        return null;
    }
}
