package com.obdaro.android.data.ads.networks.facebook

import com.facebook.ads.NativeAd
import com.ixrotor.android.mln.streams.adapter.StreamData

/** A Facebook native ad as a stream item, in the wide or the narrow layout. */
class FacebookStreamData(val ad: NativeAd, val wideLayout: Boolean) : StreamData {
    /**
     * The "facebook-" prefix keeps these ids apart from the "gam-" ids of GAM items in the same
     * stream.
     */
    override fun getId(): String = "facebook-" + ad.id
}
