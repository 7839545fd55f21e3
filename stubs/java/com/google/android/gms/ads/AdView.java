// Stand-in for the Google Mobile Ads SDK's banner view (com.google.android.gms.ads.AdView), which
// no registry serves in a usable version (see README). Only the members the app calls. It never
// fills: each loadAd ends, on the main thread, with onAdFailedToLoad (no fill) on its listener.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdListener listener;
    private String adUnitId;

    public AdView(Context context) {
        super(context);
    }

    /**
     * Settable twice here. The real view throws IllegalStateException then.
     */
    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill."));
            }
        });
    }

    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
        listener = null;
    }
}
