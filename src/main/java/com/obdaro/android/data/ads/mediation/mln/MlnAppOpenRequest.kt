/*
 * Adapts an MLN app-open ad to the mediation request and response types. requestAd asks
 * MlnAdService for an open ad, wraps it in Response, and emits that response only after its image
 * has been fetched through CompletablePicassoFetch. Response forwards impressions, clicks,
 * call-to-action text and the image URL to the wrapped MlnAd.Open.
 */
package com.obdaro.android.data.ads.mediation.mln

import android.content.Context

import com.obdaro.android.data.ads.mediation.AdRequest
import com.obdaro.android.data.ads.mediation.AdResponse
import com.obdaro.android.data.ads.mediation.AdTargeting
import com.obdaro.android.data.ads.networks.mln.MlnAd
import com.obdaro.android.data.ads.networks.mln.MlnAdService
import com.obdaro.android.tools.picasso.CompletablePicassoFetch

import rx.Completable
import rx.Observable

class MlnAppOpenRequest(override val timeOut: Int?, private val adService: MlnAdService) : AdRequest.AppOpen() {

    override val name: String = ""

    override fun requestAd(context: Context, targeting: AdTargeting): Observable<AdResponse.AppOpen> {
        return adService.requestOpen(targeting)
            .map { Response(it) }
            .flatMap {
                // The response is emitted only once the image fetch completes; if the fetch fails,
                // that error is passed downstream and no response is emitted.
                return@flatMap CompletablePicassoFetch.fetch(it.imageUrl)
                    .andThen(Observable.just(it))
            }
    }

    class Response(private val openAd: MlnAd.Open) : AdResponse.AppOpen {

        override fun recordImpression(context: Context) = openAd.onImpression()

        override fun handleClick(context: Context, clickedComponent: String) = openAd.onClick(context)

        override val callToAction: String
            get() = openAd.callToAction

        override val imageUrl: String
            get() = openAd.imageUrl

        /**
         * This starts a new fetch of the same image URL, separate from the one requestAd already
         * waited for.
         */
        override fun onPrefetchAdContent(): Completable {
            return CompletablePicassoFetch.fetch(imageUrl)
        }

    }
}
