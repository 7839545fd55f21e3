/*
 * VAST video network, offered only for the MEDIA context. Its factory resolves the header network
 * ids the config names against the header networks already built. It keeps at most one Prebid and
 * one A9 network, and every video request gets them along with the tag.
 */
package com.obdaro.android.data.ads.mediation.vast

import com.obdaro.ads.config.AdNetworkConfig
import com.obdaro.ads.config.AdNetworkParameter
import com.obdaro.ads.config.constants.ContextId
import com.obdaro.android.data.ads.headerbid.HeaderNetwork
import com.obdaro.android.data.ads.headerbid.a9.A9HeaderNetwork
import com.obdaro.android.data.ads.headerbid.prebid.PrebidHeaderNetwork
import com.obdaro.android.data.ads.mediation.AdManager
import com.obdaro.android.data.ads.mediation.AdNetwork
import com.obdaro.android.data.ads.mediation.AdRequest
import com.obdaro.android.data.ads.networks.vast.AdTag

/**
 * VAST video prerolls from the config's tag url, with the bids of the header networks that the
 * config names.
 */
class VastAdNetwork(
    private val adTag: AdTag,
    private val prebid: PrebidHeaderNetwork?,
    private val a9: A9HeaderNetwork?
) : AdNetwork.Video {

    override fun createVideoRequest(contextId: ContextId, param: AdNetworkParameter?): AdRequest.Video? =
        if (contextId == ContextId.MEDIA) VastAdRequest(adTag, prebid, a9) else null

    class Factory : AdManager.NetworkFactory {
        override fun createNetwork(networkConfig: AdNetworkConfig, headerNetworks: Map<String, HeaderNetwork>): AdNetwork {
            val vast = networkConfig as? AdNetworkConfig.Vast
                ?: throw IllegalStateException("Unable to create VAST network from config $networkConfig")
            // Missing ids give an empty list, and ids with no built header network are dropped.
            // For example, ids [p1, a1, p2] where p1 and p2 are Prebid give prebid p1 and a9 a1.
            // With no A9 id, a9 is null.
            val named = vast.headerNetworkIds.orEmpty().mapNotNull { headerNetworks[it] }
            return VastAdNetwork(
                AdTag(vast.url),
                named.filterIsInstance<PrebidHeaderNetwork>().firstOrNull(),
                named.filterIsInstance<A9HeaderNetwork>().firstOrNull()
            )
        }
    }
}
