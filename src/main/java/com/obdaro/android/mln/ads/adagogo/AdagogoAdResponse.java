package com.obdaro.android.mln.ads.adagogo;

import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.annotation.Nullable;

/**
 * The answer of the Adagogo ad server to one request: filled with its ads, or not filled.
 */
public class AdagogoAdResponse {

    /**
     * Shared unfilled answer; wasFilled is false because the ad list is null.
     */
    static final AdagogoAdResponse NOT_FILLED = new AdagogoAdResponse(null);

    @Nullable
    private final List<AdagogoAd> ads;

    AdagogoAdResponse(@Nullable List<AdagogoAd> ads) {
        // A copy, so the caller's later changes don't reach it; null stays null, meaning not
        // filled.
        this.ads = ads == null ? null : ImmutableList.copyOf(ads);
    }

    public boolean wasFilled() {
        // An empty list counts as not filled too.
        return ads != null && !ads.isEmpty();
    }

    @Nullable
    public List<AdagogoAd> getAds() {
        return ads;
    }
}
