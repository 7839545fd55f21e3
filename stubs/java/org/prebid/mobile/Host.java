// Stand-in for the Prebid Mobile SDK (org.prebid.mobile), which the build does not have. Only the
// members the app calls; every demand request ends as no bids.
package org.prebid.mobile;

public final class Host {
    public static final Host RUBICON = new Host();
    public static final Host APPNEXUS = new Host();
    public static final Host CUSTOM = new Host();

    public void setHostUrl(String url) {
    }
}
