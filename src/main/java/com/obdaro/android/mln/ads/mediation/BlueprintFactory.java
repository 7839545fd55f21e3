package com.obdaro.android.mln.ads.mediation;

import com.obdaro.android.mediation.plans.Blueprint;
import com.obdaro.android.mln.ads.AdNetworkFillOption;

/**
 * The banner plan for the app's ad fill option.
 */
public final class BlueprintFactory {

    private BlueprintFactory() {
    }

    /**
     * NONE has no networks. DFP_ONLY rotates only Google's banner, whose adapter needs the Google
     * Mobile Ads SDK; that SDK is not in this build (see README), so its plan has no network
     * either and the slot stays empty, as when no ad fills.
     */
    public static Blueprint getInstance(AdNetworkFillOption option) {
        return Blueprint.EMPTY;
    }
}
