/*
 * Loads a standard-size Google Ad Manager banner. The base request is built from the targeting,
 * passed through the Prebid and then the A9 enrichment step, and finally used to load an
 * AdManagerAdView through GamAdViewOnSubscribe. The resulting Response exposes that view, forwards
 * resume, pause and destroy to it, and carries the ad unit id as debugId along with the configured
 * rotation delay.
 */
package com.obdaro.android.data.ads.mediation.gam

import android.content.Context
import android.view.View
import com.obdaro.ads.config.constants.ContextId
import com.obdaro.android.data.ads.mediation.AdRequest
import com.obdaro.android.data.ads.mediation.AdResponse
import com.obdaro.android.data.ads.mediation.AdTargeting
import com.obdaro.android.data.ads.networks.gam.requests.GamAdViewOnSubscribe
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.ixrotor.android.mln.kotlin.extensions.CheckedWeakRef
import rx.Observable

class GamBannerRequest(
    private val contextId: ContextId,
    override val timeOut: Int?,
    private val adUnitId: String,
    private val builder: GamAdNetwork.RequestBuilder,
    private val rotationDelay: Int
) : AdRequest.Banner() {

    override val name: String = adUnitId

    override fun requestAd(context: Context, targeting: AdTargeting): Observable<AdResponse.Banner> {
        val contextRef: Context by CheckedWeakRef(context)
        // One size list is shared by both bidding steps and the view loader, so all three work
        // with the same banner size.
        val adSizes = listOf(AdSize.BANNER)

        // Each flatMap receives the request built by the step before it, so the order is base
        // request, then Prebid, then A9.
        return builder.createRequest(context, targeting)
            .flatMap { publisherRequest ->
                builder.createRequestWithPrebid(contextId, publisherRequest, adSizes)
            }
            .flatMap { publisherRequest ->
                builder.createRequestWithA9(context, publisherRequest, adSizes)
            }
            .flatMapObservable { publisherRequest ->
                GamAdViewOnSubscribe.create(contextRef, adUnitId, adSizes, publisherRequest)
            }
            .map { Response(it, adUnitId, rotationDelay) }
    }

    class Response(
        private val publisherView: AdManagerAdView,
        override val debugId: String,
        override val bannerRotationDelay: Int
    ) : AdResponse.Banner {

        override val adView: View
            get() = publisherView

        override fun onResume() {
            publisherView.resume()
        }

        override fun onPause() {
            publisherView.pause()
        }

        override fun onDestroy() {
            publisherView.destroy()
        }

    }
}
