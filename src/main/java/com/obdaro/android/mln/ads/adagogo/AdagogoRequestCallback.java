package com.obdaro.android.mln.ads.adagogo;

/**
 * Told the outcome of an Adagogo ad request.
 */
public interface AdagogoRequestCallback {

    /**
     * The ad is the first one of a filled response.
     */
    void onAdsReceived(AdagogoAd ad);

    void onNoAdsReceived();
}
