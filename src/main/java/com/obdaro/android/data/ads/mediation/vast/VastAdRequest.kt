/*
 * Builds a VAST video ad tag URL. requestAd waits for the user id and for optional Prebid and A9
 * header-bidding results, then renders the tag URL with the id and targeting. It merges any bids
 * into the cust_params query parameter and then appends privacy flags. The three inputs are
 * Singles zipped together, so a response is emitted only after all three succeed, and a bidder
 * that is absent contributes an empty map.
 */
package com.obdaro.android.data.ads.mediation.vast

import android.content.Context
import android.net.Uri

import com.obdaro.android.data.ads.headerbid.a9.A9HeaderNetwork
import com.obdaro.android.data.ads.headerbid.prebid.PrebidHeaderNetwork
import com.obdaro.android.data.ads.mediation.AdRequest
import com.obdaro.android.data.ads.mediation.AdResponse
import com.obdaro.android.data.ads.mediation.AdTargeting
import com.obdaro.android.data.ads.mediation.AdUtils
import com.obdaro.android.data.ads.networks.vast.AdTag
import com.obdaro.android.mln.application.user.UserID

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

import rx.Observable
import rx.Single

import timber.log.Timber

class VastAdRequest(private val adTag: AdTag,
                    private val prebid: PrebidHeaderNetwork?,
                    private val a9: A9HeaderNetwork?)
    : AdRequest.Video() {

    override val timeOut: Int? = null
    override val name = adTag.baseUrl

    override fun requestAd(context: Context, targeting: AdTargeting): Observable<AdResponse.Video> {
        // Both bidders request a slot of this width and height, so size is mandatory; without it,
        // error throws IllegalStateException synchronously, before any Observable is returned.
        val size = targeting.size
                   ?: error("Must specify ad size targeting for video ads")

        val prebidResults = (prebid?.createVastRequest(prebid.getVideoSlotId(),
                                                       size.width,
                                                       size.height)
                             ?: Single.just(emptyMap()))

        val a9Results = (a9?.createVastRequest(context,
                                               size.width,
                                               size.height)
                         ?: Single.just(emptyMap()))

        return Single.zip<String, Map<String, String>, Map<String, String>, AdResponse.Video>(
                UserID.resolveId(context, true),
                prebidResults,
                a9Results,
                { id, pResults, a9Results ->
                    var resultUrl = adTag.renderUrl(id, targeting)

                    // On a duplicate key the Prebid value wins, because the right-hand map of plus
                    // overrides the left.
                    val headerResults = (a9Results + pResults)

                    if (headerResults.isNotEmpty()) {
                        // A failure while merging is logged and the rendered URL is kept
                        // unchanged, so the ad is still returned without the bids.
                        try {
                            resultUrl = attachCustomParams(resultUrl, headerResults)
                        } catch (e: Throwable) {
                            Timber.w(e, "Failed to attach a9 header results to url %s", resultUrl)
                        }
                    }

                    AdUtils.getGoogleRDPValue(context).let {
                        // The same RDP value is appended verbatim under three keys: npa, the
                        // AdUtils key and is_lat.
                        resultUrl += "&npa=$it&${AdUtils.googleRDPKey}=$it&is_lat=$it"
                    }
                    Timber.v("Created VAST Ad response with url $resultUrl")
                    Response(resultUrl)
                }).toObservable()
    }

    class Response(tagUrl: String) : AdResponse.Video {
        override val vastTagUri: Uri = Uri.parse(tagUrl)
    }

    companion object {
        /**
         * Attempts to attach provided custom params and values defined in [customParams] map
         * to the [url] passed in.
         */
        private fun attachCustomParams(url: String, customParams: Map<String, String>): String {
            val baseUrl = url.toHttpUrlOrNull()
            if (baseUrl == null) {
                Timber.v("Unable to parse ad tag url %s", url)
                return url
            }

            // Pairs are joined as k=v&k=v without escaping, and setQueryParameter later encodes
            // the whole string as the single value of cust_params.
            val customParamsString = customParams.map { "${it.key}=${it.value}" }.joinToString("&")
            val existingCustomParams = baseUrl.queryParameter("cust_params")

            // With nothing to add and nothing already present, the URL is returned untouched.
            if (customParamsString.isBlank() &&
                (existingCustomParams == null ||
                 existingCustomParams.isBlank())) return url

            // Example: an existing cust_params of a=1 and bids {b: 2} give a=1&b=2, and with no
            // existing value the result is just b=2.
            val combinedParams =
                    when {
                        customParamsString.isBlank() -> existingCustomParams

                        existingCustomParams != null && !existingCustomParams.isBlank() -> {
                            "$existingCustomParams&$customParamsString"
                        }

                        else -> customParamsString
                    }

            return combinedParams?.let {
                baseUrl.newBuilder().setQueryParameter("cust_params", it).build().toString()
            } ?: url
        }
    }
}
