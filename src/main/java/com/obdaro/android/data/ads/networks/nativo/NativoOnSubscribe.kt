package com.obdaro.android.data.ads.networks.nativo

import android.content.Context
import net.nativo.sdk.NativoSDK
import net.nativo.sdk.ntvcore.NtvAdData
import rx.Observable

/** Asks Nativo for the ad of a section; a section without an ad completes empty (no fill). */
object NativoOnSubscribe {
    /**
     * The SDK is asked on each subscription, on the subscriber's thread. A null answer is dropped,
     * and the stream then completes without an item.
     */
    fun requestAd(context: Context, sectionUrl: String): Observable<NtvAdData> =
        Observable.fromCallable { NativoSDK.getAdForSection(sectionUrl, context) }.filter { it != null }.map { it!! }
}
