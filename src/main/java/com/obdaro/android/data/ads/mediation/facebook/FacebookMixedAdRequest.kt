/*
 * Requests a Facebook native ad for one placement and wraps each loaded ad in a mixed-mode
 * response that owns its own inflated ad view. The layout is inflated inside the map step, after
 * the ad arrives. The ad is bound to that view only when onResume is called, so the view returned
 * by adView stays unbound until then.
 */
package com.obdaro.android.data.ads.mediation.facebook

import android.content.Context
import android.view.LayoutInflater
import android.view.View

import com.obdaro.android.data.ads.mediation.AdRequest
import com.obdaro.android.data.ads.mediation.AdResponse
import com.obdaro.android.data.ads.mediation.AdTargeting
import com.obdaro.android.data.ads.networks.facebook.FacebookNativeOnSubscribe
import com.obdaro.android.data.ads.networks.facebook.FacebookStreamAdViewHolder
import com.obdaro.android.data.ads.networks.facebook.FacebookStreamData
import com.obdaro.android.mln.R
import com.facebook.ads.NativeAd
import com.ixrotor.android.mln.kotlin.extensions.CheckedWeakRef
import com.ixrotor.android.mln.streams.adapter.StreamData

import rx.Observable

class FacebookMixedAdRequest(
        private val placementId: String,
        override val timeOut: Int?
) : AdRequest.MixedMode() {

    override val name: String = placementId

    override fun requestAd(context: Context, targeting: AdTargeting): Observable<AdResponse.Mixed> {
        // The delegate is read inside the map lambda, so the context is reached through it only
        // when an ad is emitted.
        val contextRef by CheckedWeakRef(context)

        return FacebookNativeOnSubscribe
            .requestNativeAd(context, placementId)
            .map { Response(FacebookStreamAdViewHolder(
                    LayoutInflater.from(contextRef)
                        .inflate(R.layout.stream_ad_view_facebook, null, false),
                    false), it) }
    }

    class Response(
        private val holder: FacebookStreamAdViewHolder,
        val ad: NativeAd
    ) : AdResponse.Mixed {

        override val requiresDisclaimer: Boolean = false // don't show text
        override val isResizeable: Boolean = true // do resize internal image

        override fun onPause() {
            // not required
        }

        override fun onResume() {
            // bind the ad to the view holder
            holder.setNativeAd(ad)
        }

        override fun onDestroy() {
            // not required
        }

        override val adView: View
            get() = holder.itemView

        override fun setTint(tint: Int) {
            holder.setTint(tint)
        }

        /**
         * Builds a new FacebookStreamData on each call, apart from the view holder, so stream
         * rendering does not depend on onResume having run.
         */
        override fun getStreamData(shouldUseWideLayout: Boolean): StreamData
            = FacebookStreamData(ad, shouldUseWideLayout)
    }

}
