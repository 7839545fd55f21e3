/*
 * Fetches one ad of a chosen type and turns the server's answer into at most one typed ad. Each
 * public method picks an MlnAdType. requestAd builds the request, and makeRequest fetches and
 * parses it. makeRequest then sorts the result three ways: no inventory completes empty, an error
 * fails the stream, and a fill becomes an ad with its own tracker. castToAdType then checks that
 * the ad is the expected subclass.
 */
package com.obdaro.android.data.ads.networks.mln

import com.obdaro.android.data.ads.mediation.AdTargeting
import com.obdaro.mlndata.network.OkNetwork
import com.obdaro.mlndata.network.util.OkUtil
import rx.Observable
import timber.log.Timber

//region Ad Service API
class MlnAdService(
    private val network: OkNetwork,
    private val requestUrl: String,
    private val impressionUrl: String,
    private val clickUrl: String
) {
    fun requestBox(targeting: AdTargeting): Observable<MlnAd.Box> {
        return requestAd(MlnAdType.MOBILE_FRONT_BOX, targeting).castToAdType<MlnAd.Box>()
    }

    fun requestFeed(targeting: AdTargeting): Observable<MlnAd.Feed> {
        return requestAd(MlnAdType.FEED, targeting).castToAdType<MlnAd.Feed>()
    }

    fun requestOpen(targeting: AdTargeting): Observable<MlnAd.Open> {
        return requestAd(MlnAdType.MOBILE_OPEN, targeting).castToAdType<MlnAd.Open>()
    }

    fun requestBanner(targeting: AdTargeting): Observable<MlnAd.Banner> {
        // Matching either the category or the subcategory of FRONTPAGE is enough to choose the
        // front banner; every other targeting gets the retina banner.
        val adType = if (targeting.categoryId == AdTargeting.FRONTPAGE.categoryId || targeting.subcategoryId == AdTargeting.FRONTPAGE.subcategoryId) {
            // frontpage banner
            MlnAdType.MOBILE_FRONT_BANNER
        } else {
            MlnAdType.RETINA_BANNER
        }
        return requestAd(adType, targeting).castToAdType<MlnAd.Banner>()
    }


    //region Ad Request Helpers
    private inline fun <reified AD : MlnAd> Observable<MlnAd>.castToAdType(): Observable<AD> {
        return map {
            // If the response parses into a different MlnAd subclass, the stream fails with this
            // exception instead of emitting the wrong type.
            it as? AD ?: throw IllegalStateException("Invalid Ad Type parsed, expected ${AD::class.java.simpleName} and got ${it.javaClass.simpleName}")
        }
    }

    private fun requestAd(adType: MlnAdType, targeting: AdTargeting): Observable<MlnAd> {
        val request = MlnAdRequest.create(targeting, adType)
        return makeRequest(request)
    }
    //endregion

    //region Ad Request Operations
    private fun makeRequest(request: MlnAdRequest): Observable<MlnAd> {
        val ad = request
            .requestUrl(requestUrl)

        Timber.v("Requesting MLN ad (type ${request.adType})")
        return network.getUrl(ad)
            .compose(OkUtil.responseAsType(MlnAdResponseData::class.java))
            .map(MlnAdResponse.Companion::create)
            .onErrorReturn { MlnAdResponse.Error("Network Failure when requesting ad", it) }
            .doOnNext { logResponse(it) }
            .switchMap {
                when (it) {
                    // The stream completes without emitting, so subscribers get neither an ad nor
                    // an error.
                    MlnAdResponse.NoInventory -> Observable.empty<MlnAd>()
                    is MlnAdResponse.Error -> Observable.error<MlnAd>(RuntimeException("Failed MlnRequest - ${it.message}", it.throwable))
                    is MlnAdResponse.Filled -> {
                        // The tracker is built from this response's adId, so each ad gets its own
                        // impression and click URLs. createAd can return null, which is turned
                        // into an error below.
                        val ad = it.createAd(createTracker(it.adId, request))
                        if (ad != null) {
                            Observable.just(ad)
                        } else {
                            Observable.error(IllegalStateException("Failed to parse Ad from filled response"))
                        }
                    }
                }
            }
    }

    /**
     * The tracker reuses this service's network client.
     */
    private fun createTracker(id: String, request: MlnAdRequest): MlnAdTracker {
        return MlnAdTracker(
            network,
            request.impressionUrl(impressionUrl, id),
            request.clickUrl(clickUrl, id)
        )
    }
    //endregion
}
//endregion
