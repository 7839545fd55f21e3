package com.obdaro.android.mln.ads.adagogo;

import android.location.Location;

import com.obdaro.android.mediation.adapters.AdAdvisor;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * An AdAdvisor with fixed advice: the request parameters and location given when it was made.
 */
public class StaticAdagogoAdvisor implements AdAdvisor {

    private final Map<String, String> mAdvice;
    @Nullable
    private final Location mLocation;

    public StaticAdagogoAdvisor(Map<String, String> advice, @Nullable Location location) {
        // A copy, so later changes to the caller's map do not reach this advisor; values may be null.
        mAdvice = Collections.unmodifiableMap(new HashMap<>(advice));
        // May be null when the request has no location.
        mLocation = location;
    }

    @Override
    public Map<String, String> getAdRequestParams() {
        // Writes through this map throw UnsupportedOperationException.
        return mAdvice;
    }

    @Override
    public String getContentTag() {
        // Always the same tag, whatever the advice.
        return "default";
    }

    @Override
    public Location getLocation() {
        return mLocation;
    }
}
