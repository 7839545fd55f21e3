// Stand-in for the Prebid Mobile SDK (org.prebid.mobile), which the build does not have. Only the
// members the app calls; every demand request ends as no bids.
package org.prebid.mobile;

public final class TargetingParams {
    public static void setBundleName(String bundleName) {
    }

    public static void setStoreUrl(String storeUrl) {
    }
}
