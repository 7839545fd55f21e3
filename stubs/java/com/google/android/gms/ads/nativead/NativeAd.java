// Stand-in for the Google Mobile Ads SDK's native ad (com.google.android.gms.ads.nativead.NativeAd),
// which no registry serves in a usable version (see README). Only the members the app calls; the
// stand-in's AdLoader never makes one.
package com.google.android.gms.ads.nativead;

import android.net.Uri;

import java.util.List;

public abstract class NativeAd {
    public abstract String getHeadline();

    public abstract String getBody();

    public abstract String getCallToAction();

    public abstract String getAdvertiser();

    public abstract List<Image> getImages();

    public abstract void destroy();

    public abstract static class Image {
        public abstract Uri getUri();
    }

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }
}
