/*
 * Adapts MLN stream ads, either box or feed, to the mediation stream types. The StreamType given
 * to the constructor selects which MlnAdService call requestAd makes and which Response subclass
 * wraps the result. Each Response turns its ad into the StreamData for the stream adapter. Only
 * Box responses are Prefetchable.
 */
package com.obdaro.android.data.ads.mediation.mln

import android.content.Context

import com.obdaro.android.data.ads.mediation.AdRequest
import com.obdaro.android.data.ads.mediation.AdResponse
import com.obdaro.android.data.ads.mediation.AdTargeting
import com.obdaro.android.data.ads.networks.mln.MlnAd
import com.obdaro.android.data.ads.networks.mln.MlnAdService
import com.obdaro.android.data.ads.networks.mln.stream.MlnStreamData
import com.obdaro.android.tools.picasso.CompletablePicassoFetch
import com.ixrotor.android.mln.streams.adapter.StreamData

import rx.Completable
import rx.Observable

class MlnStreamRequest(override val timeOut: Int?,
                       private val service: MlnAdService,
                       private val streamType: StreamType) : AdRequest.Stream() {

    /**
     * The request name is the enum constant's name, so it is either "BOX" or "FEED".
     */
    override val name: String = streamType.name

    override fun requestAd(context: Context, targeting: AdTargeting): Observable<AdResponse.Stream> {
        // This when has no else branch because it covers every StreamType; adding a constant to
        // the enum stops it compiling until that constant gets a branch.
        return when(streamType) {
            MlnStreamRequest.StreamType.BOX -> service.requestBox(targeting).map { Response.Box(it) }
            MlnStreamRequest.StreamType.FEED -> service.requestFeed(targeting).map { Response.Feed(it) }
        }
    }

    sealed class Response : AdResponse.Stream {
        /**
         * Only Box implements Prefetchable, so only box images can be loaded ahead through
         * onPrefetchAdContent.
         */
        class Box(private val boxAd: MlnAd.Box)  : Response(), AdResponse.Prefetchable {
            /**
             * wideLayout is ignored here, and also in Feed, so both layouts get the same data.
             */
            override fun getStreamData(wideLayout: Boolean): StreamData = MlnStreamData.Box(boxAd, boxAd.imageUrl)

            override fun onPrefetchAdContent(): Completable {
                return CompletablePicassoFetch.fetch(boxAd.imageUrl)
            }

        }

        class Feed(private val feedAd: MlnAd.Feed) : Response() {

            /**
             * Feed passes the title and content as well as the image URL.
             */
            override fun getStreamData(wideLayout: Boolean): StreamData = MlnStreamData.Feed(feedAd, feedAd.imageUrl, feedAd.title, feedAd.content)

        }
    }

    enum class StreamType {
        BOX,
        FEED
    }
}
