// Stand-in for the Amazon Publisher Services (A9) SDK's bid request
// (com.amazon.device.ads.DTBAdRequest), which no Maven Central package in the build provides.
// Only the members the app calls. There is no bidder here: every request reports no fill.
package com.amazon.device.ads;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class DTBAdRequest {
    private List<DTBAdSize> sizes = Collections.emptyList();

    public void setSizes(DTBAdSize... sizes) {
        this.sizes = Arrays.asList(sizes);
    }

    /**
     * Fails synchronously, unlike the SDK's network bid.
     */
    public void loadAd(DTBAdCallback callback) {
        callback.onFailure(new AdError("No bid for " + sizes.size() + " slot(s)"));
    }
}
