package com.obdaro.android.data.ads.networks.mln.stream

import com.ixrotor.android.mln.streams.adapter.StreamData
import com.obdaro.android.data.ads.networks.mln.MlnAd

/** An MLN ad as a stream item: a front-page box or a category feed item. */
sealed class MlnStreamData(private val ad: MlnAd) : StreamData {
    /**
     * The item id is the ad's debugId, so two stream items for the same ad share an id.
     */
    override fun getId(): String = ad.debugId

    class Box(val ad: MlnAd.Box, val imageUrl: String) : MlnStreamData(ad)

    class Feed(val ad: MlnAd.Feed, val imageUrl: String, val title: String, val content: String) : MlnStreamData(ad)
}
