package com.obdaro.ads.config.constants

/** The header bidding networks an ad config can name; the `type` of each of its header networks. */
enum class HeaderNetworkType {
    /**
     * Config types are upper-cased before valueOf, so "a9" also matches A9.
     */
    A9,
    PREBID
}
