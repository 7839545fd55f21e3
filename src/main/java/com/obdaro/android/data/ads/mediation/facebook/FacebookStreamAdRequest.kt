/*
 * Stream-mode counterpart of the mixed request: it loads a Facebook native ad for the given
 * placement and wraps it in a response whose only job is producing stream data, with no view or
 * lifecycle handling.
 */
package com.obdaro.android.data.ads.mediation.facebook

import android.content.Context

import com.obdaro.android.data.ads.mediation.AdRequest
import com.obdaro.android.data.ads.mediation.AdResponse
import com.obdaro.android.data.ads.mediation.AdTargeting
import com.obdaro.android.data.ads.networks.facebook.FacebookNativeOnSubscribe
import com.obdaro.android.data.ads.networks.facebook.FacebookStreamData
import com.facebook.ads.NativeAd
import com.ixrotor.android.mln.streams.adapter.StreamData

import rx.Observable

class FacebookStreamAdRequest(
        private val placement: String,
        override val timeOut: Int?
): AdRequest.Stream() {

    override val name: String = placement

    override fun requestAd(context: Context, targeting: AdTargeting): Observable<AdResponse.Stream>
        = FacebookNativeOnSubscribe
            .requestNativeAd(context, placement)
            .map { Response(it) }

    /**
     * A fresh FacebookStreamData is made on every getStreamData call, so the wide-layout choice
     * applies per call.
     */
    class Response(val ad: NativeAd) : AdResponse.Stream {
        override fun getStreamData(shouldUseWideLayout: Boolean): StreamData
                = FacebookStreamData(ad, shouldUseWideLayout)
    }

}
