/*
 * Facebook Audience Network for stream ads on front page and category screens and for mixed ads in
 * articles. Any other context gets null, so the mediator leaves the network out. The factory
 * initializes the Audience Network SDK only when it isn't initialized yet, and passes the config's
 * placement and time-out to each request.
 */
package com.obdaro.android.data.ads.mediation.facebook

import android.content.Context
import com.obdaro.ads.config.AdNetworkConfig
import com.obdaro.ads.config.AdNetworkParameter
import com.obdaro.ads.config.constants.ContextId
import com.obdaro.android.data.ads.headerbid.HeaderNetwork
import com.obdaro.android.data.ads.mediation.AdManager
import com.obdaro.android.data.ads.mediation.AdNetwork
import com.obdaro.android.data.ads.mediation.AdRequest
import com.facebook.ads.AudienceNetworkAds

/** Facebook Audience Network native ads, as stream items and as article ads. */
class FacebookAdNetwork(
    private val placement: String,
    private val timeOut: Int
) : AdNetwork.Stream, AdNetwork.MixedMode {

    override fun createStreamRequest(contextId: ContextId, param: AdNetworkParameter?): AdRequest.Stream? =
        when (contextId) {
            ContextId.FRONT_PAGE, ContextId.CATEGORY -> FacebookStreamAdRequest(placement, timeOut)
            else -> null
        }

    /**
     * Only articles get a mixed request; neither request kind uses the placement entry's param.
     */
    override fun createMixedRequest(contextId: ContextId, param: AdNetworkParameter?): AdRequest.MixedMode? =
        if (contextId == ContextId.ARTICLE) FacebookMixedAdRequest(placement, timeOut) else null

    class Factory(private val context: Context) : AdManager.NetworkFactory {
        override fun createNetwork(networkConfig: AdNetworkConfig, headerNetworks: Map<String, HeaderNetwork>): AdNetwork {
            // A non-Facebook config throws here, and AdManager.create logs and skips the network.
            val facebook = networkConfig as? AdNetworkConfig.Facebook
                ?: throw IllegalStateException("Unable to create Facebook network from config $networkConfig")
            if (!AudienceNetworkAds.isInitialized(context)) {
                AudienceNetworkAds.initialize(context)
            }
            return FacebookAdNetwork(facebook.placement, facebook.timeOut)
        }
    }
}
