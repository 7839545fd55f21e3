/*
 * Adapts an MLN banner ad to the mediation banner types. requestAd asks MlnAdService for a banner,
 * switches to the main thread, and builds a Response around a new MlnBannerView through
 * Response.create. That Response is emitted only after setAd completes. After onDestroy, the
 * Response refuses to hand out its view.
 */
package com.obdaro.android.data.ads.mediation.mln

import android.content.Context
import android.view.View

import com.obdaro.android.data.ads.mediation.AdRequest
import com.obdaro.android.data.ads.mediation.AdResponse
import com.obdaro.android.data.ads.mediation.AdTargeting
import com.obdaro.android.data.ads.networks.mln.MlnAd
import com.obdaro.android.data.ads.networks.mln.MlnAdService
import com.obdaro.android.data.ads.networks.mln.MlnBannerView
import com.ixrotor.android.mln.kotlin.extensions.CheckedWeakRef

import rx.Observable
import rx.Single
import rx.android.schedulers.AndroidSchedulers

class MlnBannerRequest(override val timeOut: Int?,
                       private val service: MlnAdService,
                       private val rotationDelay: Int) : AdRequest.Banner() {


    override val name: String = ""

    override fun requestAd(context: Context, targeting: AdTargeting): Observable<AdResponse.Banner> {
        // The caller's context is read through the CheckedWeakRef delegate each time contextRef is
        // used, which happens only when a banner arrives.
        val contextRef: Context by CheckedWeakRef(context)
        return service.requestBanner(targeting)
            .observeOn(AndroidSchedulers.mainThread())
            .flatMap { bannerAd ->
                Response.create(contextRef, bannerAd!!, rotationDelay).toObservable()
            }
    }


    class Response(private val bannerView: MlnBannerView,
                   override val debugId: String,
                   override val bannerRotationDelay: Int) : AdResponse.Banner {

        /**
         * Set by onDestroy and never reset, so a destroyed Response stays unusable.
         */
        private var isDestroyed = false
        override val adView: View
            get() {
                if (isDestroyed) throw IllegalStateException("Unable to get adview after its been destroyed")
                return bannerView
            }

        override fun onResume() = bannerView.onResume()

        override fun onPause() = bannerView.onPause()

        override fun onDestroy() {
            isDestroyed = true
            bannerView.destroy()
        }

        companion object {

            /**
             * Emits the response only after setAd has completed on the new view; an error from
             * setAd is emitted instead of the response.
             */
            fun create(context: Context, bannerAd: MlnAd.Banner, rotationDelay: Int): Single<Response> {
                val response = Response(MlnBannerView(context), bannerAd.debugId, rotationDelay)
                return response.bannerView.setAd(bannerAd)
                    .andThen(Single.just(response))
            }
        }

    }

}
