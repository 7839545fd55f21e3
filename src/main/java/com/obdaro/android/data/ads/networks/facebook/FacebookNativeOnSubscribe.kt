/*
 * Wraps the loading of one Facebook native ad in an Observable subscribed on the main thread. When
 * the ad loads, it emits the ad and completes; on failure it errors with Facebook's message.
 */
package com.obdaro.android.data.ads.networks.facebook

import android.content.Context
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.NativeAd
import com.facebook.ads.NativeAdListener
import rx.Emitter
import rx.Observable
import rx.android.schedulers.AndroidSchedulers

/** Loads one Facebook Audience Network native ad for a placement; it is emitted once loaded. */
object FacebookNativeOnSubscribe {
    fun requestNativeAd(context: Context, placementId: String): Observable<NativeAd> =
        Observable.create<NativeAd>({ emitter ->
            val ad = NativeAd(context, placementId)
            ad.setAdListener(object : NativeAdListener {
                override fun onAdLoaded(loaded: Ad) {
                    emitter.onNext(ad)
                    emitter.onCompleted()
                }

                override fun onError(failed: Ad, error: AdError) =
                    emitter.onError(IllegalStateException("Facebook: ${error.errorMessage}"))

                // The media, click and impression callbacks don't affect the load, so they do
                // nothing.
                override fun onMediaDownloaded(ad: Ad) = Unit
                override fun onAdClicked(ad: Ad) = Unit
                override fun onLoggingImpression(ad: Ad) = Unit
            })
            // Loading starts only after the listener is set, so the result can't arrive unheard.
            ad.loadAd()
        }, Emitter.BackpressureMode.BUFFER).subscribeOn(AndroidSchedulers.mainThread())
}
