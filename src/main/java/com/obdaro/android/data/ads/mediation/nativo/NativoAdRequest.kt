/*
 * Builds a stream ad request for Nativo. The request looks up a section URL by the targeting's
 * subcategory id, asks NativoOnSubscribe for an ad at that URL, and wraps each result it emits.
 * Results with ad content become a Response, which renders as NativoStreamData. Results without
 * content are wrapped in a PlaceholderResponse, which hands rendering to an inner Response but
 * also carries the AdMediator.Placeholder type. If no URL is mapped for the subcategory, the
 * returned Observable fails with IllegalStateException rather than throwing.
 */
package com.obdaro.android.data.ads.mediation.nativo

import android.content.Context

import com.obdaro.android.data.ads.mediation.AdMediator
import com.obdaro.android.data.ads.mediation.AdRequest
import com.obdaro.android.data.ads.mediation.AdResponse
import com.obdaro.android.data.ads.mediation.AdTargeting
import com.obdaro.android.data.ads.networks.nativo.NativoOnSubscribe
import com.obdaro.android.data.ads.networks.nativo.NativoStreamData
import com.obdaro.android.mln.session.MLNSession
import com.ixrotor.android.mln.streams.adapter.StreamData

import net.nativo.sdk.ntvcore.NtvAdData

import rx.Observable

class NativoAdRequest(
        private val sectionUrlMap: Map<String, String>,
        override val timeOut: Int?)
    : AdRequest.Stream() {
    override val name = ""

    override fun requestAd(context: Context, targeting: AdTargeting): Observable<AdResponse.Stream> {
        val session = MLNSession.getExistingInstance(context)
        // Logging for the Nativo network is set on every request and is on only while the existing
        // session is in debug mode.
        NativoAdNetwork.setLoggingEnabled(session.inDebugMode())
        val url = sectionUrlMap[targeting.subcategoryId]

        return url?.let {
            NativoOnSubscribe.requestAd(context, it).map {
                if (it.isAdContentAvailable) {
                    Response(it)
                } else {
                    PlaceholderResponse(Response(it))
                }
            }
        } ?: Observable.error(IllegalStateException("Unable to request Nativo ad, " +
                                                    "No section url defined for subcategory id ${targeting.subcategoryId}"))
    }

    class Response(val nativoAd: NtvAdData) : AdResponse.Stream {
        override fun getStreamData(wideLayout: Boolean): StreamData? {
            return NativoStreamData(nativoAd, wideLayout)
        }
    }

    class PlaceholderResponse(val adResponse: Response): AdResponse.Stream, AdMediator.Placeholder {
        override fun getStreamData(wideLayout: Boolean): StreamData? {
            return adResponse.getStreamData(wideLayout)
        }
    }
}
