package com.obdaro.android.data.ads.networks.gam.stream

import com.google.android.gms.ads.admanager.AdManagerAdView
import com.google.android.gms.ads.nativead.NativeAd
import com.ixrotor.android.mln.streams.adapter.StreamData

/** A GAM stream ad as a stream item: a native ad (in the wide or the narrow layout) or a banner view. */
class GamAdStreamData private constructor(
    val nativeAd: NativeAd?,
    val adView: AdManagerAdView?,
    val wideLayout: Boolean
) : StreamData {
    /**
     * The id follows object identity, so the same ad object keeps its id and a new load gets a new
     * one.
     */
    override fun getId(): String = "gam-" + System.identityHashCode(nativeAd ?: adView)

    companion object {
        @JvmStatic
        fun fromUnifiedNativeAd(nativeAd: NativeAd, wideLayout: Boolean) = GamAdStreamData(nativeAd, null, wideLayout)

        // A banner view has no wide layout, so wideLayout is always false.
        @JvmStatic
        fun fromPublisherAdView(adView: AdManagerAdView) = GamAdStreamData(null, adView, false)
    }
}

/** A GAM display ad (a banner view of its ad unit) as an article's or a stream's item. */
class GamAdStreamDisplayData(val adView: AdManagerAdView, val adUnitId: String, val wideLayout: Boolean) : StreamData {
    /**
     * Holding the ad unit id, the id tells apart items of different units, for example
     * "gam-<unit>-<hash>".
     */
    override fun getId(): String = "gam-$adUnitId-" + System.identityHashCode(adView)
}
