// Stand-in for the Prebid Mobile SDK (org.prebid.mobile), which the build does not have. Only the
// members the app calls; every demand request ends as no bids.
package org.prebid.mobile;

public class BannerAdUnit extends BannerBaseAdUnit {
    public BannerAdUnit(String configId, int width, int height) {
    }

    public void addAdditionalSize(int width, int height) {
    }

    private BannerParameters bannerParameters;

    public BannerParameters getBannerParameters() {
        return bannerParameters;
    }

    public void setBannerParameters(BannerParameters bannerParameters) {
        this.bannerParameters = bannerParameters;
    }
}
