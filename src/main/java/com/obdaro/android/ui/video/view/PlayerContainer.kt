package com.obdaro.android.ui.video.view

import android.content.Context
import android.view.TextureView
import android.view.ViewGroup
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import androidx.media3.ui.PlayerControlView
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.obdaro.android.ui.video.ExoUtils

/**
 * One player and the texture it draws on, handed from view to view (a stream cell, an article
 * header, the fullscreen player) so that playback carries on when the video moves.
 */
class PlayerContainer(context: Context, val autoPlay: Boolean) {

    /**
     * Kept so captions can be switched on the same player later.
     */
    private val selector: androidx.media3.exoplayer.trackselection.DefaultTrackSelector
    val player: ExoPlayer
    val textureView = TextureView(context)

    init {
        val bits = ExoUtils.buildPlayerBits(context, DefaultBandwidthMeter.Builder(context).build())
        player = bits.first
        selector = bits.second
        // The texture stays bound to this player; only its parent view changes as it moves.
        player.setVideoTextureView(textureView)
        // Captions start off, matching ccOn.
        selector.parameters = selector.buildUponParameters().setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build()
    }

    /** The index of the player's caption renderer, -1 when it has none. */
    val ccIndex: Int
        get() = (0 until player.rendererCount).firstOrNull { player.getRendererType(it) == C.TRACK_TYPE_TEXT } ?: -1

    var ccOn: Boolean = false
        private set

    var errored: Boolean = false

    /** The position to resume from. */
    var currentPosition: Long = 0

    private var controller: PlayerControlView? = null
    private var adTappedListener: OnAdTappedListener? = null
    /**
     * The number of views showing the container; playback pauses only when the last one goes.
     */
    private var attachedViews = 0

    /** IMA's ad events, passed to the listener that the current controller came with. */
    val adEventListener: AdEvent.AdEventListener = AdEvent.AdEventListener { event ->
        when (event.type) {
            AdEvent.AdEventType.TAPPED -> adTappedListener?.onAdTapped()
            AdEvent.AdEventType.SKIPPED -> adTappedListener?.onAdSkipped()
            else -> Unit
        }
    }

    fun toggleCC() {
        ccOn = !ccOn
        selector.parameters = selector.buildUponParameters().setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !ccOn).build()
    }

    /**
     * Counts as playing while buffering too; an idle or ended player does not.
     */
    fun playing(): Boolean = player.playWhenReady &&
            (player.playbackState == Player.STATE_READY || player.playbackState == Player.STATE_BUFFERING)

    fun releaseAudio() {
        // Mutes only; playback goes on.
        player.volume = 0f
    }

    fun enableAudio() {
        player.volume = 1f
    }

    fun viewHolderAttached() {
        attachedViews++
    }

    /** When no view shows the container any more, playback pauses where it is. */
    fun viewHolderDetached() {
        // Never below 0, so an extra detach cannot make later attaches off by one.
        attachedViews = maxOf(0, attachedViews - 1)
        if (attachedViews == 0) {
            currentPosition = player.currentPosition
            player.playWhenReady = false
        }
    }

    /** Moves the texture into the parent, under its other children. */
    fun setTextureParent(parent: ViewGroup) {
        // Same parent: the texture is not removed and added again.
        if (textureView.parent === parent) return
        (textureView.parent as? ViewGroup)?.removeView(textureView)
        // Index 0 draws the video under the parent's other children, such as controls and
        // overlays.
        parent.addView(textureView, 0, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    fun addListener(listener: Player.Listener) = player.addListener(listener)

    fun removeListener(listener: Player.Listener) = player.removeListener(listener)

    /** The controller that drives the player now (the previous one lets go of it). */
    fun setController(controller: PlayerControlView?, listener: OnAdTappedListener?) {
        // The previous controller lets go so that only one drives the player. Setting the same
        // controller again keeps it attached.
        if (this.controller !== controller) this.controller?.player = null
        this.controller = controller
        controller?.player = player
        // Replaced even with null, so ad taps go only to the current controller's listener.
        adTappedListener = listener
    }

    interface OnAdTappedListener {
        fun onAdTapped()
        fun onAdSkipped()
    }
}
