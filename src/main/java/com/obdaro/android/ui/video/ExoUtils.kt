package com.obdaro.android.ui.video

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.media3.common.AdViewProvider
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.util.Util
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.ima.ImaAdsLoader
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.MediaSourceEventListener
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.source.ads.AdsMediaSource
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.obdaro.android.data.preferences.UserPreferenceRepository
import com.obdaro.android.data.settings.model.VideoAutoPlayType
import com.obdaro.android.domain.LoadAutoPlaySettingUseCase
import rx.Observable
import timber.log.Timber

/** Builds the players and media sources that the video screens play, with an optional VAST pre-roll. */
object ExoUtils {

    /** Whether videos start on their own: the auto-play setting (Wi-Fi only: while on Wi-Fi). */
    @JvmStatic
    fun getAutoPlay(context: Context): Boolean =
        when (LoadAutoPlaySettingUseCase(UserPreferenceRepository())(context)) {
            // WIFI_ONLY checks the network at each call, so the answer changes with the
            // connection.
            VideoAutoPlayType.ENABLED -> true
            VideoAutoPlayType.DISABLED -> false
            VideoAutoPlayType.WIFI_ONLY -> {
                val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                // No active network, or one without Wi-Fi transport, gives false.
                manager.getNetworkCapabilities(manager.activeNetwork)
                    ?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
            }
        }

    /** The stream's content type (`C.CONTENT_TYPE_*`), from its address. */
    @JvmStatic
    fun resolveMediaType(url: String): Observable<Int> =
        Observable.fromCallable { Util.inferContentType(Uri.parse(url)) }

    /**
     * The selector is returned along with the player, so callers can change its track parameters
     * later.
     */
    @JvmStatic
    fun buildPlayerBits(context: Context, bandwidthMeter: DefaultBandwidthMeter): Pair<ExoPlayer, DefaultTrackSelector> {
        val selector = DefaultTrackSelector(context)
        val player = ExoPlayer.Builder(context)
            .setTrackSelector(selector)
            .setBandwidthMeter(bandwidthMeter)
            .build()
        return player to selector
    }

    /**
     * The source for the url, wrapped with the pre-roll when an ad builder is given; null when
     * this build cannot play the type (only progressive media is in the build, no HLS or DASH).
     */
    @JvmStatic
    @JvmOverloads
    fun getMediaSourceObject(
        context: Context, url: String, mediaType: Int,
        bandwidthMeter: DefaultBandwidthMeter? = null, adBuilder: AdBuilder? = null
    ): MediaSourceObject? {
        // Downloads report to the bandwidth meter, which feeds the player's estimates. A null
        // meter reports nowhere.
        val dataSourceFactory = DefaultDataSource.Factory(context).setTransferListener(bandwidthMeter)
        val item = MediaItem.fromUri(url)
        val content = try {
            // Progressive streams skip the default factory. For other types it throws
            // IllegalStateException when the build lacks their module.
            if (mediaType == C.CONTENT_TYPE_OTHER) {
                ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(item)
            } else {
                DefaultMediaSourceFactory(dataSourceFactory).createMediaSource(item)
            }
        } catch (e: IllegalStateException) {
            // Callers must handle null: this type cannot play in this build.
            Timber.w(e, "No media source for type %d: %s", mediaType, url)
            return null
        }
        // Without an ad builder the ad source and loader stay null, so mediaSource is the content
        // itself.
        if (adBuilder == null) return MediaSourceObject(content, null, null)
        // The loader does nothing until setPlayer is called on the result, which IMA needs before
        // the player is prepared.
        val loader = ImaAdsLoader.Builder(context).setAdEventListener(adBuilder.adEventListener).build()
        // The VAST uri is both the ad tag request and the id of the ad playback state. Ad media
        // goes through the default factory rather than the progressive one.
        val ads = AdsMediaSource(
            content, DataSpec(adBuilder.vastUri), adBuilder.vastUri,
            DefaultMediaSourceFactory(dataSourceFactory), loader, adBuilder.adViewBits
        )
        // Source events arrive on the main thread.
        adBuilder.mediaSourceEventListener?.let { ads.addEventListener(Handler(Looper.getMainLooper()), it) }
        return MediaSourceObject(content, ads, loader)
    }

    /** What a pre-roll needs: its VAST tag, the overlay it draws in and its listeners. */
    class AdBuilder(
        val vastUri: Uri,
        val adViewBits: AdViewBits,
        val adEventListener: AdEvent.AdEventListener?,
        val mediaSourceEventListener: MediaSourceEventListener?
    )

    /** The content source and, with a pre-roll, the source that plays the ad before it. */
    class MediaSourceObject(
        val contentSource: MediaSource?,
        private val adSource: MediaSource?,
        private val adsLoader: ImaAdsLoader?
    ) {
        /**
         * The ad-wrapped source when there is a pre-roll, which plays the ad first and then the
         * content.
         */
        val mediaSource: MediaSource?
            get() = adSource ?: contentSource

        fun hasAdSource(): Boolean = adSource != null

        fun setPlayer(player: ExoPlayer?) {
            adsLoader?.setPlayer(player)
        }

        /**
         * The player is detached before the loader is released.
         */
        fun release() {
            adsLoader?.setPlayer(null)
            adsLoader?.release()
        }
    }

    /**
     * The overlay that ads draw in. It lives in its home layout over the view with anchorId and
     * can be moved over another layout's view (a fullscreen player) and back.
     */
    class AdViewBits(
        private val overlay: FrameLayout,
        private val overlayId: Int,
        private val homeParent: ConstraintLayout,
        private val homeAnchorId: Int,
        private val homeIndex: Int,
        parent: ConstraintLayout
    ) : AdViewProvider {
        private var parent: ConstraintLayout = parent

        override fun getAdViewGroup(): ViewGroup = overlay

        fun setOverlayVisibility(visibility: Int) {
            overlay.visibility = visibility
        }

        fun clearOverlay() {
            // Removes what the ad SDK drew, keeping the overlay itself in place.
            overlay.removeAllViews()
        }

        fun returnToHomeParent() = setNewParent(homeAnchorId, homeParent, homeIndex)

        fun setNewParent(anchorId: Int, newParent: ConstraintLayout, index: Int) {
            (overlay.parent as? ViewGroup)?.removeView(overlay)
            // A size of 0 with all four edges on the anchor makes the overlay exactly cover the
            // anchor view.
            val params = ConstraintLayout.LayoutParams(0, 0).apply {
                topToTop = anchorId
                bottomToBottom = anchorId
                startToStart = anchorId
                endToEnd = anchorId
            }
            overlay.id = overlayId
            // The index is clamped: 5 among 3 children becomes 3 (topmost), and a negative index
            // becomes 0.
            newParent.addView(overlay, index.coerceIn(0, newParent.childCount), params)
            parent = newParent
        }
    }
}
