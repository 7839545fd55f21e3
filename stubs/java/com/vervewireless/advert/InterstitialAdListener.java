// Stand-in for the Verve ad SDK's interstitial listener
// (com.vervewireless.advert.InterstitialAdListener), which no registry serves.
package com.vervewireless.advert;

public interface InterstitialAdListener {
    void onAdReady();

    void onAdFailed();
}
