package com.obdaro.ads.config

/**
 * How one placement of a context is filled: the waterfall of ad networks asked in turn. A stream
 * placement also says where in the stream its ads go.
 */
sealed class PlacementConfig {

    /**
     * Networks in the order they are asked. Each networkId is a key of the config's adNetworks.
     */
    abstract val waterfall: List<WaterfallEntry>

    /** A placement the config does not name; it has no networks, so nothing is requested. */
    object NONE : PlacementConfig() {
        // Empty, so a caller walks it with no null check and requests nothing.
        override val waterfall: List<WaterfallEntry> = emptyList()
    }

    /** A single ad slot. */
    data class Slot(override val waterfall: List<WaterfallEntry>) : PlacementConfig()

    /** Ads placed in a stream: first at firstPlacement, then at least minimumSpacing items apart. */
    data class Stream(
        val firstPlacement: Int,
        val minimumSpacing: Int,
        override val waterfall: List<WaterfallEntry>
    ) : PlacementConfig()

    /** One step of a waterfall: the id of an ad network of the config and its parameter. */
    data class WaterfallEntry(val networkId: String, val param: AdNetworkParameter?)
}
