// Stand-in for the Google Mobile Ads SDK's Ad Manager banner view
// (com.google.android.gms.ads.admanager.AdManagerAdView), which no registry serves in a usable
// version (see README). Only the members the app calls. It never fills: each loadAd ends, on the
// main thread, with onAdFailedToLoad (no fill) on its listener, as AdView's does.
package com.google.android.gms.ads.admanager;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class AdManagerAdView extends AdView {
    public AdManagerAdView(Context context) {
        super(context);
    }

    /**
     * Unchecked here. The real view rejects an empty list.
     */
    public void setAdSizes(AdSize... adSizes) {
    }

    public void loadAd(AdManagerAdRequest request) {
        loadAd(new AdRequest.Builder().build());
    }
}
