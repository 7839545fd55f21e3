/*
 * Turns one ad unit into a stream ad. requestAd chooses native or display loading from the Dfp
 * parameter and always yields AdResponse.Stream values. Native ads come from builder.createRequest
 * and GamUnifiedNativeAdOnSubscribe. They are dropped unless their first image has a URI, and the
 * rest are wrapped in Response, which can prefetch that image. Display ads convert the configured
 * sizes to SDK sizes and load an ad view through createRequestWithA9.
 */
package com.obdaro.android.data.ads.mediation.gam

import android.content.Context
import com.obdaro.ads.config.AdNetworkParameter
import com.obdaro.android.data.ads.mediation.AdRequest
import com.obdaro.android.data.ads.mediation.AdResponse
import com.obdaro.android.data.ads.mediation.AdTargeting
import com.obdaro.android.data.ads.networks.gam.requests.GamAdViewOnSubscribe
import com.obdaro.android.data.ads.networks.gam.requests.GamUnifiedNativeAdOnSubscribe
import com.obdaro.android.data.ads.networks.gam.stream.GamAdStreamData
import com.obdaro.android.tools.picasso.CompletablePicassoFetch
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.nativead.NativeAd
import com.ixrotor.android.mln.kotlin.extensions.CheckedWeakRef
import com.ixrotor.android.mln.streams.adapter.StreamData
import rx.Completable
import rx.Observable
import timber.log.Timber

class GamStreamAdRequest(
        override val timeOut: Int?,
        private val adUnitId: String,
        private val builder: GamAdNetwork.RequestBuilder,
        private val param: AdNetworkParameter.Dfp?
) : AdRequest.Stream() {

    override val name: String = adUnitId

    override fun requestAd(context: Context, targeting: AdTargeting): Observable<AdResponse.Stream> {
        val contextRef by CheckedWeakRef(context)
        // A null parameter falls back to the native path, the same as Dfp.Native.
        return when (param) {
            is AdNetworkParameter.Dfp.Native ->
                nativeRequest(contextRef, targeting)

            is AdNetworkParameter.Dfp.Display ->
                displayRequest(contextRef, targeting, param.adSizes)

            null ->
                nativeRequest(contextRef, targeting)
        }
    }

    private fun nativeRequest(context: Context, targeting: AdTargeting): Observable<AdResponse.Stream> {
        val contextRef by CheckedWeakRef(context)

        return builder.createRequest(context, targeting)
                .flatMapObservable { GamUnifiedNativeAdOnSubscribe.create(contextRef, adUnitId, it!!) }
                .doOnNext {
                    // This warns before the filter below drops the ad, so an ad with no image is
                    // logged rather than lost silently.
                    if (it.images.firstOrNull()?.uri == null)
                        Timber.w("DFP Stream ad response has no images associated with it %s", it)
                }
                // stream ads need an image asset
                .filter { it.images.firstOrNull()?.uri != null }
                .map { Response(it) }
    }

    private fun displayRequest(context: Context, targeting: AdTargeting, adSizes: List<AdNetworkParameter.Dfp.AdSize>): Observable<AdResponse.Stream> {
        val contextRef by CheckedWeakRef(context)

        // Each configured size maps to exactly one SDK size, so [BANNER, RECTANGLE] becomes
        // [AdSize.BANNER, AdSize.MEDIUM_RECTANGLE]. The when has no else branch, so any new enum
        // value needs its own branch here.
        val dfpAdSizes = adSizes.map {
            when (it) {
                AdNetworkParameter.Dfp.AdSize.BANNER -> AdSize.BANNER
                AdNetworkParameter.Dfp.AdSize.RECTANGLE -> AdSize.MEDIUM_RECTANGLE
            }
        }

        return builder.createRequestWithA9(context, targeting, dfpAdSizes).toObservable()
                .flatMap { request -> GamAdViewOnSubscribe.create(contextRef, adUnitId, dfpAdSizes, request!!) }
                .map<AdResponse.Stream> { adView ->
                    object : AdResponse.Stream {
                        // wideLayout is ignored here, so display ads produce the same stream data
                        // for either layout.
                        override fun getStreamData(wideLayout: Boolean): StreamData =
                                GamAdStreamData.fromPublisherAdView(adView)
                    }
                }
    }

    class Response(private val nativeAd: NativeAd) : AdResponse.Stream, AdResponse.Prefetchable {

        /**
         * This is evaluated at construction, so wrapping an ad whose first image has no URI throws
         * IllegalStateException. nativeRequest filters such ads out before mapping them to
         * Response.
         */
        private val imageUrl: String =
                nativeAd.images.firstOrNull()?.uri?.toString() ?: throw IllegalStateException("Stream Ad must have valid image asset")

        override fun getStreamData(wideLayout: Boolean): StreamData =
                GamAdStreamData.fromUnifiedNativeAd(nativeAd, wideLayout)

        /**
         * This fetches the same first-image URL that was captured at construction, so the
         * prefetched image matches the one the stream data shows.
         */
        override fun onPrefetchAdContent(): Completable =
                CompletablePicassoFetch.fetch(imageUrl)
    }
}
