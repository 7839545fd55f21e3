/*
 * Turns an ad configuration into ad networks once, then gives out one mediator per placement and
 * context. The companion's create collects factories by type. It builds every header network first
 * and then every ad network, and each ad network receives the finished header-network map. Each
 * create…Mediator call reads the placement's waterfall and keeps the requests that the built
 * networks return for the context. The built networks stay fixed for the manager's life, and all
 * its mediators share them.
 */
package com.obdaro.android.data.ads.mediation

import com.obdaro.ads.config.AdConfiguration
import com.obdaro.ads.config.AdNetworkConfig
import com.obdaro.ads.config.AdNetworkParameter
import com.obdaro.ads.config.HeaderNetworkConfig
import com.obdaro.ads.config.constants.ContextId
import com.obdaro.ads.config.constants.HeaderNetworkType
import com.obdaro.ads.config.constants.NetworkType
import com.obdaro.ads.config.constants.PlacementId
import com.obdaro.android.data.ads.headerbid.HeaderNetwork
import timber.log.Timber

/**
 * Builds the ad networks of an [AdConfiguration] with the registered factories and creates the
 * [AdMediator] of each placement: its waterfall holds the request of each network of the
 * placement's config that can make one for the context.
 */
class AdManager private constructor(
    private val config: AdConfiguration,
    private val networks: Map<String, AdNetwork>
) {

    /**
     * Builds the header network of one header config entry; create picks it by the config's type
     * from Builder.headerFactories.
     */
    interface HeaderNetworkFactory {
        fun createHeaderNetwork(headerConfig: HeaderNetworkConfig): HeaderNetwork
    }

    /**
     * Builds the ad network of one config entry from every header network built so far, by id, so
     * it can pick the ones its config names. If it throws a RuntimeException, create leaves that
     * network out.
     */
    interface NetworkFactory {
        fun createNetwork(networkConfig: AdNetworkConfig, headerNetworks: Map<String, HeaderNetwork>): AdNetwork
    }

    /** The factories of the header networks and ad networks, by type. */
    class Builder {
        /**
         * Keyed by type, so there is one factory per type: registering a second factory for the
         * same type replaces the first.
         */
        val headerFactories: MutableMap<HeaderNetworkType, HeaderNetworkFactory> = mutableMapOf()
        val networkFactories: MutableMap<NetworkType, NetworkFactory> = mutableMapOf()
    }

    /**
     * The safe cast drops networks that are not AdNetwork.AppOpen; the other mediators do the same
     * with their own request kind.
     */
    fun createAppOpenMediator(contextId: ContextId, targeting: AdTargeting): AdMediator<AdResponse.AppOpen> =
        createMediator(contextId, PlacementId.APP_OPEN, targeting) { network, param ->
            (network as? AdNetwork.AppOpen)?.createAppOpenRequest(contextId, param)
        }

    fun createStreamMediator(contextId: ContextId, targeting: AdTargeting): AdMediator<AdResponse.Stream> =
        createMediator(contextId, PlacementId.IN_STREAM, targeting) { network, param ->
            (network as? AdNetwork.Stream)?.createStreamRequest(contextId, param)
        }

    fun createVideoMediator(contextId: ContextId, targeting: AdTargeting): AdMediator<AdResponse.Video> =
        createMediator(contextId, PlacementId.VIDEO, targeting) { network, param ->
            (network as? AdNetwork.Video)?.createVideoRequest(contextId, param)
        }

    fun createFoldMediator(contextId: ContextId, targeting: AdTargeting): AdMediator<AdResponse.Mixed> =
        createMixedMediator(contextId, PlacementId.FOLD, targeting)

    fun createFooterMediator(contextId: ContextId, targeting: AdTargeting): AdMediator<AdResponse.Mixed> =
        createMixedMediator(contextId, PlacementId.FOOTER, targeting)

    fun createBottomMediator(contextId: ContextId, targeting: AdTargeting): AdMediator<AdResponse.Mixed> =
        createMixedMediator(contextId, PlacementId.BOTTOM, targeting)

    fun createRelatedMediator(contextId: ContextId, targeting: AdTargeting): AdMediator<AdResponse.Related> =
        createMediator(contextId, PlacementId.RELATED, targeting) { network, param ->
            (network as? AdNetwork.Related)?.createRelatedRequest(contextId, param)
        }

    /**
     * Fold, footer and bottom share this path and differ only in the placement read from the
     * config.
     */
    private fun createMixedMediator(contextId: ContextId, placementId: PlacementId, targeting: AdTargeting): AdMediator<AdResponse.Mixed> =
        createMediator(contextId, placementId, targeting) { network, param ->
            (network as? AdNetwork.MixedMode)?.createMixedRequest(contextId, param)
        }

    /**
     * A network that the placement names but that was not built, or that can't make this kind of
     * request for the context, is left out of the waterfall.
     */
    private fun <AD : Any> createMediator(
        contextId: ContextId,
        placementId: PlacementId,
        targeting: AdTargeting,
        createRequest: (AdNetwork, AdNetworkParameter?) -> AdRequest<AD>?
    ): AdMediator<AD> {
        val placement = config.getPlacement(contextId, placementId)
        // Keeps the placement's order. For example, entries [x, y, z] where y was not built give
        // the requests of x and z, in that order, if both return one.
        val waterfall = placement.waterfall.mapNotNull { entry ->
            val network = networks[entry.networkId]
            if (network == null) {
                Timber.d("Ads -> No network %s for %s/%s", entry.networkId, contextId, placementId)
                null
            } else {
                createRequest(network, entry.param)
            }
        }
        // The waterfall is empty when no entry yields a request.
        return AdMediator(waterfall, targeting)
    }

    companion object {
        @JvmStatic
        fun create(config: AdConfiguration, body: Builder.() -> Unit): AdManager {
            // The body registers the factories and runs before any network is built.
            val builder = Builder().apply(body)

            // Insertion order follows the config's header networks.
            val headerNetworks = LinkedHashMap<String, HeaderNetwork>()
            for ((id, headerConfig) in config.headerNetworks) {
                val factory = builder.headerFactories[headerConfig.type]
                // A type with no registered factory is logged and skipped; ad networks that name
                // this id won't find it in the map.
                if (factory == null) {
                    Timber.w("Ads -> No factory for header network %s (%s)", id, headerConfig.type)
                    continue
                }
                // A factory signals a bad config by throwing, for example IllegalStateException
                // for a config of the wrong type. That is a RuntimeException, so only this network
                // is logged and left out, and the rest of the manager is still built.
                try {
                    headerNetworks[id] = factory.createHeaderNetwork(headerConfig)
                } catch (e: RuntimeException) {
                    Timber.w(e, "Ads -> Unable to create header network %s", id)
                }
            }

            val networks = LinkedHashMap<String, AdNetwork>()
            for ((id, networkConfig) in config.adNetworks) {
                val factory = builder.networkFactories[networkConfig.type]
                if (factory == null) {
                    Timber.w("Ads -> No factory for ad network %s (%s)", id, networkConfig.type)
                    continue
                }
                try {
                    // Every ad network sees the same complete header-network map.
                    networks[id] = factory.createNetwork(networkConfig, headerNetworks)
                } catch (e: RuntimeException) {
                    Timber.w(e, "Ads -> Unable to create ad network %s", id)
                }
            }
            // Networks that failed or had no factory are absent here, and createMediator logs and
            // skips their entries.
            return AdManager(config, networks)
        }
    }
}
