package com.obdaro.android.data.ads.networks.nativo

import com.ixrotor.android.mln.streams.adapter.StreamData
import net.nativo.sdk.ntvcore.NtvAdData

/** A Nativo ad as a stream item, in the wide or the narrow layout. */
class NativoStreamData(val ad: NtvAdData, val wideLayout: Boolean) : StreamData {
    /**
     * The prefix keeps Nativo item ids apart from other items' ids.
     */
    override fun getId(): String = "nativo-" + ad.adId
}
