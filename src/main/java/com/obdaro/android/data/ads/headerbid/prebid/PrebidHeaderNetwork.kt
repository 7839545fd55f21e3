/*
 * Builds Prebid header-bidding requests for banner and in-stream video slots and turns their
 * results into RxJava Singles. Banner calls validate inputs, build a BannerAdUnit from the given
 * sizes, run fetchDemand against the Ad Manager request, and then emit that same request. Video
 * calls build an InStreamVideoAdUnit and emit the returned key map, or an empty map when nothing
 * usable came back. The nested Factory sets the process-wide PrebidMobile and TargetingParams
 * values from the config before it returns an instance holding only the slot map.
 */
package com.obdaro.android.data.ads.headerbid.prebid

import com.obdaro.ads.config.HeaderNetworkConfig
import com.obdaro.ads.config.HeaderNetworkConfig.PREBID.PrebidAdSize
import com.obdaro.ads.config.constants.ContextId
import com.obdaro.android.data.ads.headerbid.HeaderNetwork
import com.obdaro.android.data.ads.mediation.AdManager
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import org.prebid.mobile.BannerAdUnit
import org.prebid.mobile.BannerBaseAdUnit
import org.prebid.mobile.BannerParameters
import org.prebid.mobile.Host
import org.prebid.mobile.InStreamVideoAdUnit
import org.prebid.mobile.PrebidMobile
import org.prebid.mobile.ResultCode
import org.prebid.mobile.Signals
import org.prebid.mobile.TargetingParams
import org.prebid.mobile.VideoParameters
import rx.Single
import timber.log.Timber

/**
 * The slots map links each PrebidAdSize to a Prebid slot id, and every slot lookup in this class
 * reads from it.
 */
class PrebidHeaderNetwork(private val slots: Map<PrebidAdSize, String>) : HeaderNetwork {

    /**
     * Empty sizes or a null slot fail the Single, while a fetched bid never does. The emitted
     * value is the same request object that was passed to fetchDemand, so whatever Prebid attached
     * to it is carried forward.
     */
    fun loadBannerAdWithAdSize(request: AdManagerAdRequest, slotId: String?, adSizeList: List<AdSize>): Single<AdManagerAdRequest> {
        if (adSizeList.isEmpty()) {
            return Single.error(RuntimeException("Prebid: Unable to create DFP request with empty ad size list"))
        }
        if (slotId == null) {
            return Single.error(RuntimeException("Prebid: Unable to create DFP request with empty slotId"))
        }

        // Set the primary ad size
        val adUnit = BannerAdUnit(slotId, adSizeList.first().width, adSizeList.first().height)

        // Add additional sizes if available (except the first one which is the
        //  primary ad size)
        if (adSizeList.size > 1) {
            // For sizes [320x50, 300x250], 320x50 becomes the primary size and 300x250 is added as
            // the one additional size.
            adSizeList.drop(1).forEach {
                adUnit.addAdditionalSize(it.width, it.height)
            }
        }

        // The banner declares MRAID 2 and OMID 1 as its supported APIs.
        val parameters = BannerParameters()
        parameters.api = listOf(Signals.Api.MRAID_2, Signals.Api.OMID_1)
        adUnit.bannerParameters = parameters

        return createLoader(adUnit, request).map { request }
    }

    /**
     * Single.create runs the block on each subscribe, so every subscription starts a new
     * fetchDemand on the same ad unit.
     */
    private fun createLoader(adUnit: BannerBaseAdUnit, request: AdManagerAdRequest): Single<BannerBaseAdUnit> {
        return Single.create<BannerBaseAdUnit> { subscriber ->
            adUnit.fetchDemand(request) {
                // The ad unit is emitted whatever the result code is
                subscriber.onSuccess(adUnit)
            }
        }
    }


    /**
     * Contexts other than front page, category and article get null, and loadBannerAdWithAdSize
     * then rejects that null slot.
     */
    fun getBannerSlotId(contextId: ContextId): String? {
        return when (contextId) {
            ContextId.FRONT_PAGE -> slots[PrebidAdSize.FRONT_PAGE_BANNER]
            ContextId.CATEGORY -> slots[PrebidAdSize.CATEGORY_BANNER]
            ContextId.ARTICLE -> slots[PrebidAdSize.ARTICLE_BANNER]
            else -> null
        }
    }

    fun getVideoSlotId(): String? {
        return slots[PrebidAdSize.VIDEO]
    }

    /**
     * Unlike the banner path, a null slot here gives an empty map instead of an error.
     */
    fun createVastRequest(slotId: String?, playerWidth: Int, playerHeight: Int): Single<Map<String, String>> {
        Timber.d("Here -> Prebid: createVastRequest")
        if (slotId == null) {
            Timber.d("Here -> Prebid: Unable to create VAST request with empty slotId")
            return Single.just(emptyMap())

        }

        val adUnit = InStreamVideoAdUnit(slotId, playerWidth, playerHeight)

        val parameters = configureVideoParameters()
        adUnit.videoParameters = parameters

        return createVastLoader(adUnit)
    }

    private fun createVastLoader(adUnit: InStreamVideoAdUnit): Single<Map<String, String>> {
        // The callback assigns this var before emitting it. Every branch ends in onSuccess, so
        // subscribers never receive an error.
        var result: Map<String, String>
        return Single.create<Map<String, String>> { subscriber ->
            adUnit.fetchDemand { resultCode, keysMap ->
                if (resultCode == ResultCode.SUCCESS) {
                    // The result is a null-or-empty check plus a cast. If the cast throws, the
                    // catch falls back to an empty map.
                    try {
                        result = keysMap
                                ?.takeIf(Map<String, Any>::isNotEmpty)
                                ?.let {
                                    it as Map<String, String>
                                } ?: run {
                                    Timber.e("Prebid: Fetch demand return null or empty map %s", adUnit.pbAdSlot)
                                    emptyMap()
                                }

                    } catch (e: Exception) {
                        result = emptyMap()
                        Timber.e("Prebid: Failed to cast keysMap to Map<String, String> %s", adUnit.pbAdSlot)
                    }

                    subscriber.onSuccess(result)
                } else {
                    // TODO maybe for some resultCode we should return onError
                    subscriber.onSuccess(emptyMap())
                    // A result code other than SUCCESS is logged and treated as no bid, with an
                    // empty map.
                    Timber.e("Prebid: Failed to fetch demand for ad unit %s", adUnit.pbAdSlot)
                }
            }
        }
    }

    private fun configureVideoParameters(): VideoParameters {
        // Video is limited to MP4, in-stream placement, autoplay with sound on and VAST 2.0.
        val parameters = VideoParameters(listOf("video/mp4"))
        parameters.placement = Signals.Placement.InStream
        parameters.playbackMethod = listOf(Signals.PlaybackMethod.AutoPlaySoundOn)
        parameters.protocols = listOf(Signals.Protocols.VAST_2_0)
        return parameters
    }

    class Factory : AdManager.HeaderNetworkFactory {
        override fun createHeaderNetwork(headerConfig: HeaderNetworkConfig): HeaderNetwork {
            // Passing a config that is not PREBID throws immediately, before any global Prebid
            // value is changed.
            val prebidConfig = headerConfig as? HeaderNetworkConfig.PREBID
                    ?: throw IllegalArgumentException("Prebid: Unable to create header network from config $headerConfig")

            Timber.i("Prebid: initializing Prebid with with host " +
                    "${prebidConfig.host} - ${prebidConfig.slots.keys}")
            PrebidMobile.setPrebidServerAccountId(prebidConfig.accountId)
            TargetingParams.setBundleName(prebidConfig.storeId)
            TargetingParams.setStoreUrl(prebidConfig.storeUrl)
            // The host is matched case-insensitively, so "Rubicon" selects Host.RUBICON. Any other
            // value is used as the URL of Host.CUSTOM.
            when (prebidConfig.host.lowercase()) {
                "rubicon" -> PrebidMobile.setPrebidServerHost(Host.RUBICON)
                "appnexus" -> PrebidMobile.setPrebidServerHost(Host.APPNEXUS)
                else -> {
                    Host.CUSTOM.setHostUrl(prebidConfig.host)
                    PrebidMobile.setPrebidServerHost(Host.CUSTOM)
                }
            }
            return PrebidHeaderNetwork(prebidConfig.slots)
        }
    }
}
