// Stand-in for the MoPub SDK's error codes (com.mopub.mobileads.MoPubErrorCode), which no registry
// serves. Only the codes the app's custom events report.
package com.mopub.mobileads;

public enum MoPubErrorCode {
    ADAPTER_CONFIGURATION_ERROR,
    NETWORK_NO_FILL,
    NETWORK_INVALID_STATE
}
