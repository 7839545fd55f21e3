/*
 * Models each ad network's settings as one sealed family of immutable data classes, so code can
 * branch exhaustively with when over AdNetworkConfig.
 */
package com.obdaro.ads.config

import com.obdaro.ads.config.constants.NetworkType

/**
 * Each subclass hands a fixed NetworkType to this constructor, so type always matches the concrete
 * class and callers cannot set it.
 */
sealed class AdNetworkConfig(val type: NetworkType) {

    abstract val id: String

    /**
     * Only appOpenTemplateId has a default; headerNetworkIds is nullable yet must still be passed,
     * even as null.
     */
    data class DFP(
        override val id: String,
        val adUnitId: String,
        val bannerRotationDelay: Int,
        val appOpenTemplateId: String? = null,
        val headerNetworkIds: List<String>?,
        val attachAdId: Boolean,
        val attachLocation: Boolean,
        val timeOut: Int
    ) : AdNetworkConfig(NetworkType.DFP)

    data class MLN(
        override val id: String,
        val requestUrl: String,
        val clickUrl: String,
        val impressionUrl: String,
        val bannerRotationDelay: Int,
        val timeOut: Int
    ) : AdNetworkConfig(NetworkType.MLN)

    data class Facebook(
        override val id: String,
        val placement: String,
        val timeOut: Int
    ) : AdNetworkConfig(NetworkType.FACEBOOK)

    data class Nativo(
        override val id: String,
        val sectionUrls: Map<String, String>,
        val timeOut: Int
    ) : AdNetworkConfig(NetworkType.NATIVO)

    /**
     * Unlike every other subclass, Vast carries no timeOut.
     */
    data class Vast(
        override val id: String,
        val url: String,
        val headerNetworkIds: List<String>?
    ) : AdNetworkConfig(NetworkType.VAST)

    data class Taboola(
        override val id: String,
        val publisher: String,
        val mode: String,
        val placement: String,
        val pageType: String,
        val targetType: String,
        val timeOut: Int
    ) : AdNetworkConfig(NetworkType.TABOOLA)
}
