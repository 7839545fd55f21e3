/*
 * Turns the config of the app's own ad server into one MlnAdService and hands it, with the
 * time-out, to every request this network makes. App open requests exist only for the APP_OPEN
 * context, and banners for every context but APP_OPEN and MEDIA. Stream requests go to the front
 * page (box type) and category screens (feed type). Other cases return null and are left out of
 * the waterfall.
 */
package com.obdaro.android.data.ads.mediation.mln

import com.obdaro.ads.config.AdNetworkConfig
import com.obdaro.ads.config.AdNetworkParameter
import com.obdaro.ads.config.constants.ContextId
import com.obdaro.android.data.ads.headerbid.HeaderNetwork
import com.obdaro.android.data.ads.mediation.AdManager
import com.obdaro.android.data.ads.mediation.AdNetwork
import com.obdaro.android.data.ads.mediation.AdRequest
import com.obdaro.android.data.ads.networks.mln.MlnAdService

/**
 * The app's own ad server: app open ads, banners, and box (front page) or feed (category) stream
 * ads.
 */
class MlnAdNetwork(
    private val service: MlnAdService,
    private val rotationDelay: Int,
    private val timeOut: Int
) : AdNetwork.AppOpen, AdNetwork.Banner, AdNetwork.Stream {

    override fun createAppOpenRequest(contextId: ContextId, param: AdNetworkParameter?): AdRequest.AppOpen? =
        if (contextId == ContextId.APP_OPEN) MlnAppOpenRequest(timeOut, service) else null

    override fun createBannerRequest(contextId: ContextId, param: AdNetworkParameter?): AdRequest.Banner? =
        when (contextId) {
            // These two contexts get no banner; every other context, including any added later,
            // falls into the else branch and gets one.
            ContextId.APP_OPEN, ContextId.MEDIA -> null
            else -> MlnBannerRequest(timeOut, service, rotationDelay)
        }

    override fun createStreamRequest(contextId: ContextId, param: AdNetworkParameter?): AdRequest.Stream? =
        when (contextId) {
            ContextId.FRONT_PAGE -> MlnStreamRequest(timeOut, service, MlnStreamRequest.StreamType.BOX)
            ContextId.CATEGORY -> MlnStreamRequest(timeOut, service, MlnStreamRequest.StreamType.FEED)
            else -> null
        }

    class Factory(private val network: com.obdaro.mlndata.network.OkNetwork) : AdManager.NetworkFactory {
        override fun createNetwork(networkConfig: AdNetworkConfig, headerNetworks: Map<String, HeaderNetwork>): AdNetwork {
            val mln = networkConfig as? AdNetworkConfig.MLN
                ?: throw IllegalStateException("Unable to create MLN network from config $networkConfig")
            // The service is built once per network from the config's request, impression and
            // click urls, so all requests of this network share it.
            return MlnAdNetwork(
                MlnAdService(network, mln.requestUrl, mln.impressionUrl, mln.clickUrl),
                mln.bannerRotationDelay,
                mln.timeOut
            )
        }
    }
}
