// Stand-in for the Amazon Publisher Services (A9) SDK's bid callback
// (com.amazon.device.ads.DTBAdCallback), which no Maven Central package in the build provides.
package com.amazon.device.ads;

public interface DTBAdCallback {
    void onFailure(AdError adError);

    void onSuccess(DTBAdResponse response);
}
