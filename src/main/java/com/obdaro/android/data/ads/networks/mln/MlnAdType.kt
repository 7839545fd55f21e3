package com.obdaro.android.data.ads.networks.mln

/** The MLN ad server's ad types, with the type id sent in its request url (_AD_TYPE_ID_). */
enum class MlnAdType(val id: String) {
    /**
     * These ids are compared as strings with the response's "type" field.
     */
    RETINA_BANNER("2"),
    MOBILE_FRONT_BANNER("3"),
    MOBILE_FRONT_BOX("4"),
    MOBILE_OPEN("6"),
    FEED("7")
}
