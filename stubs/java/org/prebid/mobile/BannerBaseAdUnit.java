// Stand-in for the Prebid Mobile SDK (org.prebid.mobile), which the build does not have. Only the
// members the app calls; every demand request ends as no bids.
package org.prebid.mobile;

public abstract class BannerBaseAdUnit {
    public void fetchDemand(Object adObject, OnCompleteListener listener) {
        // Answers at once, before fetchDemand returns; Prebid answers only after its bid request.
        listener.onComplete(ResultCode.NO_BIDS);
    }
}
