// Stand-in for the Amazon Publisher Services (A9) SDK's bid response
// (com.amazon.device.ads.DTBAdResponse), which no Maven Central package in the build provides.
// Only the members the app calls: the targeting keys of the bid.
package com.amazon.device.ads;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DTBAdResponse {
    private final Map<String, List<String>> displayParams;
    private final Map<String, String> videoParams;

    public DTBAdResponse(Map<String, List<String>> displayParams, Map<String, String> videoParams) {
        this.displayParams = displayParams;
        this.videoParams = videoParams;
    }

    public Map<String, List<String>> getDefaultDisplayAdsRequestCustomParams() {
        return displayParams == null ? Collections.<String, List<String>>emptyMap() : displayParams;
    }

    public Map<String, String> getDefaultVideoAdsRequestCustomParams() {
        return videoParams == null ? Collections.<String, String>emptyMap() : videoParams;
    }
}
