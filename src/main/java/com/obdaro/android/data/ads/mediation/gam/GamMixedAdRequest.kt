/*
 * Turns one Ad Manager ad unit into a mixed-mode request that yields either a native ad bound into
 * an inflated stream view, or a display ad view. requestAd picks the path from the Dfp parameter.
 * Each path first asks the shared RequestBuilder for a request, then passes it to a subscribe
 * helper that loads the ad into an Observable. Results are wrapped in the nested Response types,
 * which forward lifecycle calls to the loaded ad and build StreamData for the stream adapter.
 */
package com.obdaro.android.data.ads.mediation.gam

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import com.obdaro.ads.config.AdNetworkParameter
import com.obdaro.android.data.ads.mediation.AdRequest
import com.obdaro.android.data.ads.mediation.AdResponse
import com.obdaro.android.data.ads.mediation.AdTargeting
import com.obdaro.android.data.ads.networks.gam.requests.GamAdViewOnSubscribe
import com.obdaro.android.data.ads.networks.gam.requests.GamUnifiedNativeAdOnSubscribe
import com.obdaro.android.data.ads.networks.gam.stream.GamAdStreamData
import com.obdaro.android.data.ads.networks.gam.stream.GamAdStreamDisplayData
import com.obdaro.android.mln.R
import com.obdaro.android.ui.ads.views.GamStreamAdViewHolder
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.google.android.gms.ads.nativead.NativeAd
import com.ixrotor.android.mln.kotlin.extensions.CheckedWeakRef
import com.ixrotor.android.mln.streams.adapter.StreamData
import rx.Observable
import timber.log.Timber

class GamMixedAdRequest(
    override val timeOut: Int?,
    private val adUnitId: String,
    private val builder: GamAdNetwork.RequestBuilder,
    private val param : AdNetworkParameter.Dfp?
) : AdRequest.MixedMode() {
    /**
     * The ad unit id doubles as the request's name.
     */
    override val name: String = adUnitId

    override fun requestAd(context: Context, targeting: AdTargeting): Observable<AdResponse.Mixed> {
        // Used as an expression, this when has no else branch, so it must cover every Dfp subtype
        // plus null; adding a new subtype stops compilation until it is handled here.
        return when(param) {
            is AdNetworkParameter.Dfp.Native -> {
                nativeRequest(context, targeting)
            }
            is AdNetworkParameter.Dfp.Display -> {
                displayRequest(context, targeting, param.adSizes)
            }
            // no configured parameter falls back to a medium rectangle display ad
            null -> {
                displayRequest(context, targeting, listOf(AdNetworkParameter.Dfp.AdSize.RECTANGLE))
            }
        }
    }

    private fun nativeRequest(context: Context, targeting: AdTargeting): Observable<AdResponse.Mixed> {
        // The lambdas below read the delegated contextRef rather than capturing context directly.
        val contextRef by CheckedWeakRef(context)
        return builder.createRequest(context, targeting).flatMapObservable {
            GamUnifiedNativeAdOnSubscribe.create(contextRef, adUnitId, it!!)
        }.doOnNext {
            // Ads whose first image has no URI are logged here and then dropped by the filter
            // below. An ad with an empty images list gets null from firstOrNull() and is
            // discarded, so the Observable can finish without emitting.
            if (it.images.firstOrNull()?.uri == null) {
                Timber.w("DFP Stream ad response has no images associated with it %s", it)
            }
        }.filter {
            it.images.firstOrNull()?.uri != null
        }.map { nativeAd: NativeAd ->
            val view = LayoutInflater.from(contextRef).inflate(R.layout.stream_ad_view_dfp, null, false)
            // The cast lets both branches return the shared AdResponse.Mixed type.
            Response.Native(
                GamStreamAdViewHolder(view!!, false), nativeAd
            ) as AdResponse.Mixed
        }
    }

    private fun displayRequest(context: Context, targeting: AdTargeting, adSizes: List<AdNetworkParameter.Dfp.AdSize>): Observable<AdResponse.Mixed> {
        val contextRef by CheckedWeakRef(context)
        // Configured sizes map one to one onto SDK sizes: BANNER becomes AdSize.BANNER and
        // RECTANGLE becomes MEDIUM_RECTANGLE. An empty list stays empty.
        val dfpAdSizes = adSizes.map { when(it) {
            AdNetworkParameter.Dfp.AdSize.BANNER -> AdSize.BANNER
            AdNetworkParameter.Dfp.AdSize.RECTANGLE -> AdSize.MEDIUM_RECTANGLE
        }
    }
        // Unlike the native path, display requests use createRequestWithA9 with the resolved
        // sizes. The same sizes are then handed to the view loader.
        return builder.createRequestWithA9(context, targeting, dfpAdSizes).toObservable().flatMap {
        GamAdViewOnSubscribe.create(contextRef, adUnitId, dfpAdSizes, it!!) }.map { Response.Display(it) as AdResponse.Mixed }
    }

    sealed class Response : AdResponse.Mixed {

        /**
         * Wraps a loaded AdManagerAdView, reports a fixed size and a required disclaimer, and
         * passes resume, pause and destroy straight to the view.
         */
        class Display(override val adView: AdManagerAdView) : Response() {
            override var isResizeable: Boolean = false
                private set
            override val requiresDisclaimer: Boolean = true

            override fun onResume() {
                adView.resume()
            }

            override fun onPause() {
                adView.pause()
            }

            override fun onDestroy() {
                adView.destroy()
            }

            override fun getStreamData(wideLayout: Boolean): StreamData {
                return GamAdStreamDisplayData(adView, adView.adUnitId, wideLayout)
            }

            /**
             * Tinting has no effect on display ads.
             */
            override fun setTint(tint: Int) {}
        }

        /**
         * onResume fills the holder with the ad's headline, body, call to action and advertiser,
         * then gives it the ad itself.
         */
        class Native(
            private val holder: GamStreamAdViewHolder,
            private val nativeAd: NativeAd
        ) : Response() {
            private var isBound: Boolean = false
            override var requiresDisclaimer: Boolean = false
                private set
            override val isResizeable: Boolean = true

            /**
             * The ad's view is the holder's root item view.
             */
            override val adView: View
                get() = holder.itemView

            override fun setTint(tint: Int) {
                holder.setTint(tint)
            }

            override fun onResume() {
                if (isBound) {
                    return
                }
                holder.setHeadline(nativeAd.headline)
                holder.setBody(nativeAd.body)
                holder.setCallToAction(nativeAd.callToAction)
                holder.setAdvertiser(nativeAd.advertiser)
                holder.setNativeAd(nativeAd)
            }

            override fun onDestroy() {
                // Destroying releases the NativeAd; pausing does nothing for native ads.
                nativeAd.destroy()
            }

            override fun getStreamData(wideLayout: Boolean): StreamData {
                // Stream data is built from the native ad itself, not from the holder's view.
                return GamAdStreamData.fromUnifiedNativeAd(nativeAd, wideLayout)
            }

            override fun onPause() {}
        }
    }
}
