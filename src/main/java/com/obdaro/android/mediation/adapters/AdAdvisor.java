package com.obdaro.android.mediation.adapters;

import android.location.Location;

import java.util.Map;

/**
 * Supplies what an ad request is targeted with: the request parameters (category and
 * subcategory ids and names), the content tag and the location.
 */
public interface AdAdvisor {

    /**
     * MediatedBannerView reads these again for every request, so a change shows in the next
     * request.
     */
    Map<String, String> getAdRequestParams();

    String getContentTag();

    Location getLocation();
}
