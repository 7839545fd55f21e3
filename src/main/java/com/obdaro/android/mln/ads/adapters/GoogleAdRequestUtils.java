package com.obdaro.android.mln.ads.adapters;

import com.obdaro.android.data.ads.mediation.AdTargeting;

/**
 * Helpers for the values sent with Google ad requests.
 */
public final class GoogleAdRequestUtils {

    private GoogleAdRequestUtils() {
    }

    /**
     * A targeting value as Google ad requests take it; the same form as the current ad
     * targeting's values ({@link AdTargeting#sanitize(String)}).
     */
    public static String sanitize(String value) {
        // Delegates, so Google requests and ad targeting use the same sanitizing.
        return AdTargeting.sanitize(value);
    }
}
