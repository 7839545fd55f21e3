package com.obdaro.android.data.ads.headerbid.a9

import android.content.Context
import com.amazon.device.ads.AdError
import com.amazon.device.ads.AdRegistration
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdRequest
import com.amazon.device.ads.DTBAdResponse
import com.amazon.device.ads.DTBAdSize
import com.obdaro.ads.config.HeaderNetworkConfig
import com.obdaro.android.data.ads.headerbid.HeaderNetwork
import com.obdaro.android.data.ads.mediation.AdManager
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import rx.Single
import timber.log.Timber

/**
 * Amazon (A9) header bidding. Its slots are keyed by ad size, "<width>x<height>" for display
 * slots and [VIDEO_SLOT] for the video slot. A bid that fails or finds no slot leaves the request
 * without A9 keys; it never fails the ad request.
 */
class A9HeaderNetwork(private val slots: Map<String, String>) : HeaderNetwork {

    /** A new request builder holding the A9 keys of a bid for the given sizes. */
    fun createDfpRequest(context: Context, adSizeList: List<AdSize>): Single<AdManagerAdRequest.Builder> =
        loadDisplayBid(adSizeList).map { params ->
            AdManagerAdRequest.Builder().apply {
                // A key may carry several values. They are added as a list.
                params.forEach { (key, values) -> addCustomTargeting(key, values) }
            }
        }

    /** The given request, with the A9 keys of a bid for the given sizes added to its targeting. */
    fun createDfpRequest(context: Context, request: AdManagerAdRequest, adSizeList: List<AdSize>): Single<AdManagerAdRequest> =
        loadDisplayBid(adSizeList).map { params ->
            params.forEach { (key, values) -> request.customTargeting.putString(key, values.joinToString(",")) }
            request
        }

    /** The A9 keys of a bid for the video slot at the given player size. */
    fun createVastRequest(context: Context, width: Int, height: Int): Single<Map<String, String>> {
        // With no video slot, the VAST request goes on without A9 keys.
        val slotId = slots[VIDEO_SLOT]
            ?: return Single.just(emptyMap<String, String>()).also { Timber.d("Ads -> a9: No video slot") }
        // A failed bid gives an empty map, never an error.
        return load(DTBAdSize.DTBVideo(width, height, slotId)) { it.defaultVideoAdsRequestCustomParams }
            .onErrorReturn { emptyMap() }
    }

    private fun loadDisplayBid(adSizeList: List<AdSize>): Single<Map<String, List<String>>> {
        // Sizes with no configured slot are dropped. A 320x50 size looks up the key "320x50".
        val sizes = adSizeList.mapNotNull { size ->
            slots["${size.width}x${size.height}"]?.let { DTBAdSize(size.width, size.height, it) }
        }
        // No bid is requested when none of the sizes has a slot.
        if (sizes.isEmpty()) {
            Timber.d("Ads -> a9: No slot for sizes %s", adSizeList)
            return Single.just(emptyMap())
        }
        return load(*sizes.toTypedArray()) { it.defaultDisplayAdsRequestCustomParams }
            .onErrorReturn { emptyMap() }
    }

    /**
     * The request is made on subscription, so each subscription makes a new bid.
     */
    private fun <T> load(vararg sizes: DTBAdSize, params: (DTBAdResponse) -> T): Single<T> =
        Single.create { subscriber ->
            DTBAdRequest().apply {
                setSizes(*sizes)
                loadAd(object : DTBAdCallback {
                    override fun onFailure(adError: AdError) {
                        Timber.d("Ads -> a9: No bid: %s", adError.message)
                        // Callers turn this error into an empty map of keys.
                        subscriber.onError(RuntimeException("A9 bid failed: ${adError.message}"))
                    }

                    override fun onSuccess(response: DTBAdResponse) {
                        subscriber.onSuccess(params(response))
                    }
                })
            }
        }

    /** Registers the app key of the config with the A9 SDK and builds the network. */
    class Factory(private val context: Context) : AdManager.HeaderNetworkFactory {
        override fun createHeaderNetwork(headerConfig: HeaderNetworkConfig): HeaderNetwork {
            val a9 = headerConfig as? HeaderNetworkConfig.A9
                ?: throw IllegalStateException("Unable to create A9 network from config $headerConfig")
            // The app key is registered before any bid is requested. The instance returned here is
            // not kept.
            AdRegistration.getInstance(a9.appKey, context)
            // A config without slots gives an empty map, so every bid finds no slot.
            return A9HeaderNetwork(a9.slots.orEmpty())
        }
    }

    companion object {
        /**
         * The slots key of the video slot. Display slots are keyed "<width>x<height>".
         */
        const val VIDEO_SLOT = "video"
    }
}
