// Stand-in for the Prebid Mobile SDK (org.prebid.mobile), which the build does not have. Only the
// members the app calls; every demand request ends as no bids.
package org.prebid.mobile;

public enum ResultCode { SUCCESS, NO_BIDS }
