// Stand-in for the Verve ad SDK's interstitial (com.vervewireless.advert.InterstitialAd), which no
// registry serves. Only the members the app calls. It never fills: each requestAd ends, on the main
// thread, with onAdFailed on its listener, and it is never ready to display.
package com.vervewireless.advert;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private InterstitialAdListener listener;

    public InterstitialAd(Context context) {
    }

    public void setAdKeyword(String keyword) {
    }

    public void setInterstitialAdSize(FullscreenAdSize size) {
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void setMraidListener(MRAIDListener listener) {
    }

    public void setOnLeaveAppListener(OnLeaveApplicationListener listener) {
    }

    public void requestAd(AdRequest request) {
        handler.post(() -> {
            if (listener != null) {
                listener.onAdFailed();
            }
        });
    }

    public boolean isAdReady() {
        return false;
    }

    public void display() {
    }

    public void cleanUp() {
        handler.removeCallbacksAndMessages(null);
        listener = null;
    }
}
