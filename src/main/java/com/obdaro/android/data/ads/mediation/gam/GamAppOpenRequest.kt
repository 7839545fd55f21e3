/*
 * Requests an app-open ad from Google Ad Manager as a custom native template. It builds the ad
 * request from the targeting, loads the template ad through GamTemplateAdOnSubscribe and wraps the
 * result in a Response that exposes call-to-action text and an image URL. Response sends
 * impression and click recording back to the native ad and prefetches the image through Picasso.
 */
package com.obdaro.android.data.ads.mediation.gam

import android.content.Context
import com.obdaro.android.data.ads.mediation.AdRequest
import com.obdaro.android.data.ads.mediation.AdResponse
import com.obdaro.android.data.ads.mediation.AdTargeting
import com.obdaro.android.data.ads.networks.gam.requests.GamTemplateAdOnSubscribe
import com.obdaro.android.tools.picasso.CompletablePicassoFetch
import com.google.android.gms.ads.nativead.NativeCustomFormatAd
import com.ixrotor.android.mln.kotlin.extensions.CheckedWeakRef
import rx.Completable
import rx.Observable

class GamAppOpenRequest(
    override val timeOut: Int?,
    private val adUnitId: String,
    private val requestBuilder: GamAdNetwork.RequestBuilder,
    private val templateId: String
) : AdRequest.AppOpen() {

    override val name: String = adUnitId

    override fun requestAd(context: Context, targeting: AdTargeting): Observable<AdResponse.AppOpen> {
        val contextRef: Context by CheckedWeakRef(context)

        return requestBuilder.createRequest(context, targeting)
            .flatMapObservable { request ->
                GamTemplateAdOnSubscribe.create(contextRef, adUnitId, templateId, request)
            }
            .map { Response.create(it) }
    }

    class Response(
        private val nativeAd: NativeCustomFormatAd,
        override val callToAction: String,
        override val imageUrl: String
    ) : AdResponse.AppOpen {

        override fun onPrefetchAdContent(): Completable {
            return CompletablePicassoFetch.fetch(imageUrl)
        }

        override fun recordImpression(context: Context) {
            nativeAd.recordImpression()
        }

        override fun handleClick(context: Context, clickedComponent: String) {
            nativeAd.performClick(clickedComponent)
        }

        companion object {
            private const val CALL_TO_ACTION_ATTR = "CallToAction"
            private const val IMAGE_URL_ATTR = "PhoneImage"

            fun create(nativeAd: NativeCustomFormatAd): Response {
                // A null asset-name list is treated like a list without either asset, so both
                // values stay null and create throws below.
                val attrs = nativeAd.availableAssetNames?.toSet()
                val ctaText: CharSequence? =
                    if (attrs != null && attrs.contains(CALL_TO_ACTION_ATTR))
                        nativeAd.getText(CALL_TO_ACTION_ATTR)
                    else
                        null

                val imageUri: String? =
                    if (attrs != null && attrs.contains(IMAGE_URL_ATTR)) {
                        // A blank URI string is discarded here, so it fails the image check below.
                        nativeAd.getImage(IMAGE_URL_ATTR)?.uri.toString().takeIf { it.isNotBlank() }
                    } else {
                        null
                    }

                // Both assets are required, and the call-to-action is checked first; a missing one
                // raises IllegalArgumentException naming that asset.
                return Response(
                    nativeAd = nativeAd,
                    callToAction = ctaText?.toString()
                        ?: throw IllegalArgumentException("AppOpen ad is missing Call To Action text"),
                    imageUrl = imageUri
                        ?: throw IllegalArgumentException("AppOpen ad is missing image Url"),
                )
            }
        }

    }
}
