// Stand-in for the Prebid Mobile SDK (org.prebid.mobile), which the build does not have. Only the
// members the app calls; every demand request ends as no bids.
package org.prebid.mobile;

public class InStreamVideoAdUnit {
    private final String configId;

    public InStreamVideoAdUnit(String configId, int width, int height) {
        this.configId = configId;
    }

    private VideoParameters videoParameters;

    public VideoParameters getVideoParameters() {
        return videoParameters;
    }

    public void setVideoParameters(VideoParameters videoParameters) {
        this.videoParameters = videoParameters;
    }

    public String getPbAdSlot() {
        return configId;
    }

    public void fetchDemand(OnCompleteListener2 listener) {
        // Answers at once; Prebid answers only after its bid request.
        listener.onComplete(ResultCode.NO_BIDS, null);
    }
}
