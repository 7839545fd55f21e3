// Stand-in for the Google Mobile Ads SDK's ad listener (com.google.android.gms.ads.AdListener),
// which no registry serves in a usable version (see README). Only the members the app calls.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
