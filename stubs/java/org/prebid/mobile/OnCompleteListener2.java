// Stand-in for the Prebid Mobile SDK (org.prebid.mobile), which the build does not have. Only the
// members the app calls; every demand request ends as no bids.
package org.prebid.mobile;

import java.util.Map;

public interface OnCompleteListener2 {
    void onComplete(ResultCode resultCode, Map<String, String> keysMap);
}
