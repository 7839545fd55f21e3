// Stand-in for the Verve ad SDK's banner listener (com.vervewireless.advert.AdListener), which no
// registry serves. Only the callbacks the app's custom event implements.
package com.vervewireless.advert;

public interface AdListener {
    void onAdLoaded(AdResponse response);

    void onNoAdReturned(AdResponse response);

    void onAdPageFinished();

    void onAdError(AdError error);
}
