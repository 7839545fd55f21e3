// Stand-in for the Google Mobile Ads SDK's custom-format native ad
// (com.google.android.gms.ads.nativead.NativeCustomFormatAd), which no registry serves in a usable
// version (see README). Only the members the app calls; the stand-in's AdLoader never makes one.
package com.google.android.gms.ads.nativead;

import java.util.List;

public interface NativeCustomFormatAd {
    List<String> getAvailableAssetNames();

    CharSequence getText(String assetName);

    NativeAd.Image getImage(String assetName);

    void recordImpression();

    void performClick(String assetName);

    interface OnCustomFormatAdLoadedListener {
        void onCustomFormatAdLoaded(NativeCustomFormatAd ad);
    }

    interface OnCustomClickListener {
        void onCustomClick(NativeCustomFormatAd ad, String assetName);
    }
}
