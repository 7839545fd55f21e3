package com.obdaro.android.mediation.adapters;

import android.view.View;

/**
 * An adapter whose filled ad is a banner view, shown for its display interval before the slot
 * rotates on.
 */
public interface BannerClientAdapter extends BaseClientAdapter {

    /**
     * The view may still be attached elsewhere; MediatedBannerView detaches it before adding it.
     */
    View getAdView();

    /**
     * Seconds the banner stays up before the next rotation.
     */
    int getDisplayInterval();

    /**
     * Called after the ad view has been added to the slot.
     */
    void onImpression();
}
