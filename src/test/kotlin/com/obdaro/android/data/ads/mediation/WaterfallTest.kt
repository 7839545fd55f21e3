/*
 * Parses a JSON ad configuration with the module's Gson adapter and builds an AdManager from it.
 * Factories are registered for the two network types the configuration defines. The test then
 * checks the stream mediator's waterfall for the CATEGORY context: its requests follow the
 * placement's listed order, and an entry whose network id has no definition yields no request.
 */
package com.obdaro.android.data.ads.mediation

import com.google.gson.GsonBuilder
import com.obdaro.ads.config.AdConfiguration
import com.obdaro.ads.config.AdGsonAdapter
import com.obdaro.ads.config.constants.ContextId
import com.obdaro.ads.config.constants.NetworkType
import com.obdaro.android.data.ads.mediation.mln.MlnAdNetwork
import com.obdaro.android.data.ads.mediation.mln.MlnStreamRequest
import com.obdaro.android.data.ads.mediation.nativo.NativoAdNetwork
import com.obdaro.android.data.ads.mediation.nativo.NativoAdRequest
import com.obdaro.mlndata.network.OkHttpNetworkClient
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The ad module's waterfall: a placement asks its networks in the order that the ad configuration gives. */
@RunWith(RobolectricTestRunner::class)
class WaterfallTest {
    /**
     * The CATEGORY placement's waterfall names three network ids while adNetworks defines only
     * two, which is what makes the undefined-id case observable.
     */
    private val config = """
        {"adNetworks": {
           "mln": {"type": "MLN", "requestUrl": "https://ads.example/_AD_TYPE_ID_", "clickUrl": "https://ads.example/c",
                   "impressionUrl": "https://ads.example/i", "bannerRotationDelay": 15, "timeOut": 5},
           "nativo": {"type": "NATIVO", "sectionUrls": {"local": "https://news.example/local"}, "timeOut": 5}},
         "placements": {"CATEGORY": {"IN_STREAM": {"firstPlacement": 3, "minimumSpacing": 5,
           "waterfall": [{"networkId": "nativo"}, {"networkId": "mln"}, {"networkId": "taboola"}]}}}}"""

    @Test
    fun theWaterfallAsksTheNetworksInTheConfiguredOrder() {
        // excludeFieldsWithModifiers() with no arguments replaces Gson's default exclusion of
        // transient and static fields with an empty set, so fields with those modifiers are read
        // from the JSON too.
        val gson = AdGsonAdapter.adapt(GsonBuilder().excludeFieldsWithModifiers()).create()
        val manager = AdManager.create(gson.fromJson(config, AdConfiguration::class.java)) {
            networkFactories[NetworkType.MLN] = MlnAdNetwork.Factory(OkHttpNetworkClient(OkHttpClient()))
            networkFactories[NetworkType.NATIVO] = NativoAdNetwork.Factory(RuntimeEnvironment.getApplication())
        }
        // A network that the configuration does not define (taboola here) is left out.
        val waterfall = manager.createStreamMediator(ContextId.CATEGORY, AdTargeting("news", "local")).waterfall
        // Requests are compared by class only, so the order is checked without relying on how
        // requests compare for equality.
        assertEquals(listOf(NativoAdRequest::class.java, MlnStreamRequest::class.java), waterfall.map { it.javaClass })
    }
}
