// Stand-in for the Google Mobile Ads SDK's native ad view
// (com.google.android.gms.ads.nativead.NativeAdView), which no registry serves in a usable version
// (see README): the root of a native ad's layout. Only the members the app calls.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class NativeAdView extends FrameLayout {
    public NativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNativeAd(NativeAd nativeAd) {
    }
}
