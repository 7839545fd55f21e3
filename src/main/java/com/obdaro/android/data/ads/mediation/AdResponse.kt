package com.obdaro.android.data.ads.mediation

import android.content.Context
import android.net.Uri
import android.view.View
import com.ixrotor.android.mln.streams.adapter.StreamData
import rx.Completable

/**
 * The kinds of ads an [AdRequest] fills. A response of one network implements the kind of its
 * request, and may also be [Prefetchable].
 */
interface AdResponse {

    /** An ad whose content (e.g. its image) can be fetched before it is shown. */
    interface Prefetchable {
        /**
         * Completes once the content is fetched, so the ad can be shown without waiting for it.
         */
        fun onPrefetchAdContent(): Completable
    }

    /** A video ad, played from its VAST tag. */
    interface Video {
        val vastTagUri: Uri
    }

    /** An ad shown as an item of a stream. */
    interface Stream {
        /**
         * wideLayout picks the wide or the narrow layout. May return null.
         */
        fun getStreamData(wideLayout: Boolean): StreamData?
    }

    /** The full-screen ad shown when the app opens. */
    interface AppOpen : Prefetchable {
        val callToAction: String
        val imageUrl: String
        fun recordImpression(context: Context)
        fun handleClick(context: Context, clickedComponent: String)
    }

    /** A banner view that rotates after bannerRotationDelay. */
    interface Banner {
        val adView: View
        val debugId: String
        val bannerRotationDelay: Int
        /**
         * These calls pass the host's lifecycle on to the ad view.
         */
        fun onResume()
        fun onPause()
        fun onDestroy()
    }

    /** An ad view placed in an article page. */
    interface WebAd {
        val adView: View
        fun onResume()
        fun onPause()
        fun onDestroy()
    }

    /** An ad that is shown either as an article page view or as a stream item. */
    interface Mixed : WebAd, Stream {
        /**
         * Mixed is both a WebAd and a Stream, so one response can be shown as an article view or
         * as a stream item.
         */
        val requiresDisclaimer: Boolean
        val isResizeable: Boolean
        /**
         * tint is a colour int; the Facebook stream view sets it as the action's text colour.
         */
        fun setTint(tint: Int)
    }

    /** Related content shown below an article. */
    interface Related : WebAd
}
