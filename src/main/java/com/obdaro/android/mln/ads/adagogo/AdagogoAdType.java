package com.obdaro.android.mln.ads.adagogo;

/**
 * The placements an Adagogo ad can be requested for. The id is the ad type id the ad server and
 * the ad metric urls use (_AD_TYPE_ID_).
 */
public enum AdagogoAdType {

    BANNER("1"),

    RETINA_BANNER("2"),

    MOBILE_FRONT_BANNER("3"),

    MOBILE_FRONT_BOX("4"),

    MOBILE_INTERSTITIAL("5"),

    MOBILE_OPEN("6");

    private final String id;

    /**
     * Ids are fixed strings, so reordering or adding constants does not change what is sent.
     */
    AdagogoAdType(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
