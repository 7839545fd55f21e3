package com.obdaro.android.data.ads.networks.gam.requests

import android.content.Context
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeCustomFormatAd
import rx.Emitter
import rx.Observable
import rx.android.schedulers.AndroidSchedulers

/** Runs a GAM load on the main thread; the ad is emitted once loaded. */
private fun <T> load(body: (Emitter<T>) -> Unit): Observable<T> =
    Observable.create<T>({ body(it) }, Emitter.BackpressureMode.BUFFER).subscribeOn(AndroidSchedulers.mainThread())

/** A failed load ends the request: a no fill completes it empty (the waterfall moves on), any other failure is an error. */
private fun failureListener(emitter: Emitter<*>, onLoaded: () -> Unit = {}) = object : AdListener() {
    // Only the banner view passes onLoaded. The AdLoader ads arrive through their format
    // callbacks, so for them this is the empty default.
    override fun onAdLoaded() = onLoaded()

    // A no fill completes without an item, for example when the ad unit has nothing to serve.
    override fun onAdFailedToLoad(error: LoadAdError) =
        if (error.code == AdRequest.ERROR_CODE_NO_FILL) emitter.onCompleted()
        else emitter.onError(IllegalStateException("GAM: ${error.message}"))
}

/**
 * One item and then completion, so each load delivers at most one ad.
 */
private fun <T> Emitter<T>.fill(ad: T) {
    onNext(ad)
    onCompleted()
}

/** Loads an Ad Manager banner view of the given sizes. */
object GamAdViewOnSubscribe {
    fun create(context: Context, adUnitId: String, adSizes: List<AdSize>, request: AdManagerAdRequest): Observable<AdManagerAdView> =
        load { emitter ->
            val view = AdManagerAdView(context)
            view.adUnitId = adUnitId
            view.setAdSizes(*adSizes.toTypedArray())
            // The view itself is emitted, and only after it has loaded. The listener is set before
            // loadAd.
            view.setAdListener(failureListener(emitter) { emitter.fill(view) })
            view.loadAd(request)
        }
}

/** Loads an ad of the custom native format (template) [templateId], as the app-open ad uses. */
object GamTemplateAdOnSubscribe {
    fun create(context: Context, adUnitId: String, templateId: String, request: AdManagerAdRequest): Observable<NativeCustomFormatAd> =
        load { emitter ->
            AdLoader.Builder(context, adUnitId)
                .forCustomFormatAd(templateId, { emitter.fill(it) }, null)
                .withAdListener(failureListener(emitter))
                .build()
                .loadAd(request)
        }
}

/** Loads a native ad (headline, body, images, call to action), as the stream and article ads use. */
object GamUnifiedNativeAdOnSubscribe {
    fun create(context: Context, adUnitId: String, request: AdManagerAdRequest): Observable<NativeAd> =
        load { emitter ->
            AdLoader.Builder(context, adUnitId)
                .forNativeAd { emitter.fill(it) }
                .withAdListener(failureListener(emitter))
                .build()
                .loadAd(request)
        }
}
