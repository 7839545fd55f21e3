/*
 * Taboola related content, offered only in articles and built from the config entry as is. FACTORY
 * is one shared object without state; it rejects non-Taboola configs by throwing, and
 * AdManager.create logs and skips them.
 */
package com.obdaro.android.data.ads.mediation.taboola

import com.obdaro.ads.config.AdNetworkConfig
import com.obdaro.ads.config.AdNetworkParameter
import com.obdaro.ads.config.constants.ContextId
import com.obdaro.android.data.ads.headerbid.HeaderNetwork
import com.obdaro.android.data.ads.mediation.AdManager
import com.obdaro.android.data.ads.mediation.AdNetwork
import com.obdaro.android.data.ads.mediation.AdRequest

/** Taboola related content below articles. */
class TaboolaAdNetwork(private val config: AdNetworkConfig.Taboola) : AdNetwork.Related {

    /**
     * The whole config goes to each request; only contextId decides, and param is not used.
     */
    override fun createRelatedRequest(contextId: ContextId, param: AdNetworkParameter?): AdRequest.Related? =
        if (contextId == ContextId.ARTICLE) TaboolaAdRequest(config) else null

    companion object {
        @JvmField
        val FACTORY: AdManager.NetworkFactory = object : AdManager.NetworkFactory {
            override fun createNetwork(networkConfig: AdNetworkConfig, headerNetworks: Map<String, HeaderNetwork>): AdNetwork =
                TaboolaAdNetwork(
                    networkConfig as? AdNetworkConfig.Taboola
                        ?: throw IllegalStateException("Unable to create Taboola network from config $networkConfig")
                )
        }
    }
}
