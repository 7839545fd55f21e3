/*
 * Nativo sponsored content, offered only to category streams. The factory initializes the Nativo
 * SDK each time it builds a network, and it passes the config's section urls and time-out to each
 * request. The companion turns the SDK's developer logs on or off and tells callers whether a
 * mediator's waterfall holds a Nativo request.
 */
package com.obdaro.android.data.ads.mediation.nativo

import android.content.Context
import com.obdaro.ads.config.AdNetworkConfig
import com.obdaro.ads.config.AdNetworkParameter
import com.obdaro.ads.config.constants.ContextId
import com.obdaro.android.data.ads.headerbid.HeaderNetwork
import com.obdaro.android.data.ads.mediation.AdManager
import com.obdaro.android.data.ads.mediation.AdMediator
import com.obdaro.android.data.ads.mediation.AdNetwork
import com.obdaro.android.data.ads.mediation.AdRequest
import net.nativo.sdk.NativoSDK

/**
 * Nativo sponsored content in category streams. The config maps each subcategory id to the
 * Nativo section url of its stream.
 */
class NativoAdNetwork(
    private val sectionUrls: Map<String, String>,
    private val timeOut: Int
) : AdNetwork.Stream {

    /**
     * Each category request gets the whole subcategory-to-section map rather than one entry, and
     * param is not used.
     */
    override fun createStreamRequest(contextId: ContextId, param: AdNetworkParameter?): AdRequest.Stream? =
        if (contextId == ContextId.CATEGORY) NativoAdRequest(sectionUrls, timeOut) else null

    class Factory(private val context: Context) : AdManager.NetworkFactory {
        override fun createNetwork(networkConfig: AdNetworkConfig, headerNetworks: Map<String, HeaderNetwork>): AdNetwork {
            val nativo = networkConfig as? AdNetworkConfig.Nativo
                ?: throw IllegalStateException("Unable to create Nativo network from config $networkConfig")
            // Runs on every createNetwork call, after the config type check, so a wrong config
            // never initializes the SDK.
            NativoSDK.init(context)
            return NativoAdNetwork(nativo.sectionUrls, nativo.timeOut)
        }
    }

    companion object {
        @JvmStatic
        fun setLoggingEnabled(enabled: Boolean) {
            NativoSDK.enableDevLogs(enabled)
        }

        /** Whether the mediator's waterfall has a Nativo request, whose ads need the tracking hook. */
        @JvmStatic
        fun requiresTracker(mediator: AdMediator<*>): Boolean =
            mediator.waterfall.any { it is NativoAdRequest }
    }
}
