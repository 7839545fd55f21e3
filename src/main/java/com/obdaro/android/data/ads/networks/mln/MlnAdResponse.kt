package com.obdaro.android.data.ads.networks.mln

import timber.log.Timber

/**
 * The MLN ad server's answer, as JSON: `{"ads": [{"id", "type" (MlnAdType id), "html", "image",
 * "title", "content", "cta", "target"}]}`; an empty list means no inventory.
 */
class MlnAdResponseData(val ads: List<AdData>?) {
    class AdData(val id: String?, val type: String?, val html: String?, val image: String?,
                 val title: String?, val content: String?, val cta: String?, val target: String?)
}

/** Logs what the MLN ad server answered. */
internal fun logResponse(response: MlnAdResponse) = when (response) {
    // The when covers every MlnAdResponse subclass, so a new subclass must get a log line here
    // before this compiles.
    MlnAdResponse.NoInventory -> Timber.d("MLN ad server: no inventory")
    is MlnAdResponse.Error -> Timber.w(response.throwable, "MLN ad server: %s", response.message)
    is MlnAdResponse.Filled -> Timber.d("MLN ad server: filled with ad %s", response.adId)
}

sealed class MlnAdResponse {
    object NoInventory : MlnAdResponse()

    class Error(val message: String, val throwable: Throwable?) : MlnAdResponse()

    class Filled(val adId: String, private val data: MlnAdResponseData.AdData) : MlnAdResponse() {
        /** The ad of its type, or null when the answer lacks what that type shows. */
        fun createAd(tracker: MlnAdTracker): MlnAd? = with(data) {
            // A type id matching no MlnAdType, or a missing type, leads to the null branch and no
            // ad.
            when (MlnAdType.values().firstOrNull { it.id == type }) {
                MlnAdType.RETINA_BANNER, MlnAdType.MOBILE_FRONT_BANNER -> html?.let { MlnAd.Banner(adId, tracker, target, it) }
                MlnAdType.MOBILE_FRONT_BOX -> image?.let { MlnAd.Box(adId, tracker, target, it) }
                // A feed ad needs only its image; a missing title or content becomes an empty
                // string.
                MlnAdType.FEED -> image?.let { MlnAd.Feed(adId, tracker, target, it, title.orEmpty(), content.orEmpty()) }
                // An open ad needs both the image and the call to action, or no ad is made.
                MlnAdType.MOBILE_OPEN -> if (image != null && cta != null) MlnAd.Open(adId, tracker, target, image, cta) else null
                null -> null
            }
        }
    }

    companion object {
        /**
         * Only the first ad in the list is used. A null or empty list is NoInventory, and an ad
         * without an id still fills, with an empty adId.
         */
        fun create(data: MlnAdResponseData): MlnAdResponse =
            data.ads?.firstOrNull()?.let { Filled(it.id ?: "", it) } ?: NoInventory
    }
}
