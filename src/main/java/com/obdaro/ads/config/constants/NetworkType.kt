package com.obdaro.ads.config.constants

/** The ad networks an ad config can name; the `type` of each of its ad networks. */
enum class NetworkType {
    /**
     * Config types are upper-cased before valueOf, so "dfp" also matches DFP.
     */
    DFP,
    MLN,
    FACEBOOK,
    NATIVO,
    VAST,
    TABOOLA
}
