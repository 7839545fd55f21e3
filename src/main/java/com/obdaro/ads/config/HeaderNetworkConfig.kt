/*
 * Describes one header bidding network of the ad config; the ad config reader picks the subclass
 * from the entry's type, fills it by field name and supplies id from the entry's key when the
 * entry has none.
 */
package com.obdaro.ads.config

import com.obdaro.ads.config.constants.HeaderNetworkType

/** A header bidding network of the ad config. */
sealed class HeaderNetworkConfig(val type: HeaderNetworkType) {

    abstract val id: String

    data class A9(
        override val id: String,
        val appKey: String,
        val slots: Map<String, String>?
    ) : HeaderNetworkConfig(HeaderNetworkType.A9)

    data class PREBID(
        override val id: String,
        val host: String,
        val accountId: String,
        val storeId: String,
        val storeUrl: String,
        val slots: Map<PrebidAdSize, String>
    ) : HeaderNetworkConfig(HeaderNetworkType.PREBID) {

        enum class PrebidAdSize {
            FRONT_PAGE_BANNER,
            CATEGORY_BANNER,
            ARTICLE_BANNER,
            VIDEO
        }
    }
}
