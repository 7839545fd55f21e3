/*
 * Holds a parsed ad configuration: header networks, ad networks, placements keyed by context and
 * then by placement id, and any parse issues. The companion's create methods fetch JSON through
 * OkNetwork, parse it with a Gson built by AdGsonAdapter, and turn any failure into an error
 * configuration, which isErrorConfig recognises.
 */
package com.obdaro.ads.config

import com.obdaro.ads.config.constants.ContextId
import com.obdaro.ads.config.constants.PlacementId
import com.obdaro.mlndata.network.OkNetwork
import com.obdaro.mlndata.network.util.OkUtil
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import okhttp3.HttpUrl.Companion.toHttpUrl
import rx.Single

class AdConfiguration(val headerNetworks: Map<String, HeaderNetworkConfig>,
                      val adNetworks: Map<String, AdNetworkConfig>,
                      private val placements: Map<ContextId, Map<PlacementId, PlacementConfig>>,
                      val parseErrors :List<ParseIssue>)
{
    /**
     * Sums the inner map sizes once, on first use; two contexts with 3 and 2 placements give 5.
     */
    val totalPlacements: Int by lazy({ this.placements.asSequence().fold(0){ t, ph -> t + ph.value.size } })
    fun getAllPlacements() : Sequence<Map.Entry<ContextId, Map<PlacementId, PlacementConfig>>> = placements.asSequence()
    fun getPlacement(contextId: ContextId, placementId: PlacementId) : PlacementConfig
    {
        // An unknown context or placement gives PlacementConfig.NONE rather than null.
        return placements[contextId]?.get(placementId) ?: PlacementConfig.NONE
    }

    companion object
    {
        @JvmStatic fun create(network: OkNetwork, url:String) : Single<AdConfiguration>
        {
            // Calling excludeFieldsWithModifiers with no arguments clears Gson's default skipping
            // of transient and static fields.
            val gson: Gson = AdGsonAdapter.adapt(GsonBuilder()
                    .excludeFieldsWithModifiers()).create()
            // Request or parse errors become an error configuration, so the returned Single does
            // not fail.
            return network.getUrl(url)
                    .compose(OkUtil.responseAsType(gson, AdConfiguration::class.java))
                    .toSingle()
                    .onErrorReturn(::createErrorConfig)
        }


        @JvmStatic fun create(network: OkNetwork, host:String, appId :String) : Single<AdConfiguration>
        {
            val httpUrl = "https://$host".toHttpUrl().newBuilder()
                    .addPathSegments("ad_config/v4/prod")
                    .addPathSegment(appId + ".json")
                    .build()
            return create(network, httpUrl.toString())
        }

        @JvmStatic fun createErrorConfig(error : Throwable) = AdConfiguration(mapOf(), mapOf(),
                mapOf(), listOf(ParseIssue(ParseIssue.Reason.ERROR_CONFIG, ParseIssue.Phase.Init, error = error)))

        // Only the first parse issue is checked.
        @JvmStatic fun isErrorConfig(adConfiguration: AdConfiguration) =
                adConfiguration.parseErrors.firstOrNull()?.reason == ParseIssue.Reason.ERROR_CONFIG
    }
}
