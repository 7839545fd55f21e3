/*
 * Inflates view_video_player into itself, wires its buttons to the click listener, then builds its
 * first player; the player comes last because setPlayer hands it to the surface. The controls on
 * show are worked out by applyConfiguration from three inputs: the Configuration, the title text
 * and shareShowing. Listeners given to the view are kept in a list and moved from player to player
 * by setPlayer and removePlayer, together with stateListener, which drives the spinner and the
 * error message. The ad overlay is wrapped in adViewBits and anchored on the player surface.
 */
package com.obdaro.android.ui.video.view

import android.content.Context
import android.graphics.ColorFilter
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import androidx.media3.ui.PlayerView
import com.obdaro.android.domain.audio.AudioFocusDispatcher
import com.obdaro.android.mln.R
import com.obdaro.android.ui.video.ExoUtils
import com.squareup.picasso.Picasso

/**
 * A player with its controls, for one video at a time: the live page and the fullscreen viewer.
 * It owns a player from the start; a new one given by [setPlayer] replaces (and releases) it.
 * Play and pause go through the control dispatcher (audio focus) when one is set.
 */
class VideoPlayerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : ConstraintLayout(context, attrs) {

    /**
     * Chooses which controls applyConfiguration shows. AD hides the exit button. Only
     * VOD_FULLSCREEN shows share, previous and next. Both LIVE values show mute and turn off the
     * playback controller. Both FULLSCREEN values show a title when it is not empty.
     */
    enum class Configuration { AD, VOD_FULLSCREEN, LIVE, LIVE_FULLSCREEN }

    interface OnControlClick {
        /**
         * Each value comes from one of the buttons wired in init.
         */
        enum class Control { SHARE, EXIT_FULLSCREEN, MUTE, PREVIOUS, NEXT }

        fun onControlClick(control: Control)
    }

    interface ControllerVisibilityListener {
        fun onShowController()
        fun onHideController()
    }

    private val surface: PlayerView
    private val still: ImageView
    private val spinner: ProgressBar
    private val error: TextView
    private val title: TextView
    private val share: ImageButton
    private val exit: ImageButton
    private val mute: ImageButton
    private val previous: ImageButton
    private val next: ImageButton

    /**
     * Built from the inflated ad_overlay, with this view as both its home and its current parent
     * and player_surface as its anchor. The overlay can therefore be moved away and returned to
     * its original index.
     */
    val adViewBits: ExoUtils.AdViewBits

    var player: ExoPlayer? = null
        private set

    private var dispatcher: AudioFocusDispatcher? = null
    private var clickListener: OnControlClick? = null
    /**
     * Starts as VOD_FULLSCREEN, but applyConfiguration runs only from setTitle, setShareShowing or
     * setViewConfiguration. Until one of those is called, the buttons keep the visibility the
     * layout gives them.
     */
    private var configuration = Configuration.VOD_FULLSCREEN
    private var shareShowing = false
    /**
     * Listeners added through this view. They are kept here so that setPlayer can attach them to
     * each new player and removePlayer can detach them from the old one.
     */
    private val listeners = mutableListOf<Player.Listener>()

    /** How long the controls stay up without a touch; 0 keeps them up. */
    @set:JvmName("timeoutMs")
    var timeoutMs: Int = 4000
        set(value) {
            field = value
            // Pushes the value to the PlayerView. A property initializer does not run the setter,
            // so the 4000 default reaches the PlayerView only once a value is set.
            surface.controllerShowTimeoutMs = value
        }

    /**
     * The property's JVM setter is named timeoutMs, which leaves this name free for an explicit
     * setter; both assign the same property.
     */
    fun setTimeoutMs(ms: Int) {
        timeoutMs = ms
    }

    private val stateListener = object : Player.Listener {
        override fun onPlaybackStateChanged(state: Int) {
            // The spinner shows only while buffering; every other state, including ready and
            // ended, hides it.
            spinner.visibility = if (state == Player.STATE_BUFFERING) View.VISIBLE else View.GONE
        }

        override fun onPlayerError(e: PlaybackException) {
            spinner.visibility = View.GONE
            // The error message stays up after this; only hideError or a prepare with a usable
            // source hides it again.
            error.visibility = View.VISIBLE
        }
    }

    init {
        LayoutInflater.from(context).inflate(R.layout.view_video_player, this, true)
        surface = findViewById(R.id.player_surface)
        still = findViewById(R.id.still_image)
        spinner = findViewById(R.id.video_spinner)
        error = findViewById(R.id.error_message)
        title = findViewById(R.id.video_title)
        share = findViewById(R.id.share)
        exit = findViewById(R.id.exit_fullscreen)
        mute = findViewById(R.id.mute)
        previous = findViewById(R.id.previous)
        next = findViewById(R.id.next)
        val overlay = findViewById<FrameLayout>(R.id.ad_overlay)
        // The index is taken now, while the overlay still sits in its inflated slot, and
        // returnToHomeParent later puts it back at that index.
        adViewBits = ExoUtils.AdViewBits(overlay, R.id.ad_overlay, this, R.id.player_surface, indexOfChild(overlay), this)
        share.setOnClickListener { clickListener?.onControlClick(OnControlClick.Control.SHARE) }
        exit.setOnClickListener { clickListener?.onControlClick(OnControlClick.Control.EXIT_FULLSCREEN) }
        mute.setOnClickListener { clickListener?.onControlClick(OnControlClick.Control.MUTE) }
        previous.setOnClickListener { clickListener?.onControlClick(OnControlClick.Control.PREVIOUS) }
        next.setOnClickListener { clickListener?.onControlClick(OnControlClick.Control.NEXT) }
        // A fresh player with its own bandwidth meter, so the view can play before any other
        // player is given to it.
        val (own, selector) = ExoUtils.buildPlayerBits(context, DefaultBandwidthMeter.Builder(context).build())
        setPlayer(own, selector)
    }

    /** The player that this view shows and controls from now on; the one before is released. */
    fun setPlayer(player: ExoPlayer, selector: DefaultTrackSelector) {
        // Setting the same player again does nothing. Without this check, removePlayer(true) would
        // release the very player being set.
        if (this.player === player) return
        // The previous player, including the one built in init, is released here.
        removePlayer(true)
        this.player = player
        player.addListener(stateListener)
        listeners.forEach { player.addListener(it) }
        // play, pause and setPlayWhenReady on this wrapper all go through dispatchPlayWhenReady.
        // Taps on the PlayerView's controls therefore take the same path as prepare and pause.
        surface.player = object : ForwardingPlayer(player) {
            override fun play() = setPlayWhenReady(true)
            override fun pause() = setPlayWhenReady(false)
            override fun setPlayWhenReady(playWhenReady: Boolean) = dispatchPlayWhenReady(playWhenReady)
        }
    }

    /** Lets go of the player (and releases it when asked); the view shows nothing until the next one. */
    fun removePlayer(release: Boolean) {
        val old = player ?: return
        // The surface lets go first, so the controls stop driving the player before it is
        // released.
        surface.player = null
        old.removeListener(stateListener)
        listeners.forEach { old.removeListener(it) }
        player = null
        // With release false, the player stays usable after this view lets go of it.
        if (release) old.release()
    }

    fun destroy(release: Boolean) {
        removePlayer(release)
        still.setOnClickListener(null)
        adViewBits.clearOverlay()
    }

    /** The source to play; with play, playback starts (through the control dispatcher). */
    @JvmOverloads
    fun prepare(source: ExoUtils.MediaSourceObject?, play: Boolean = true) {
        val player = player ?: return
        // The still image hides even when the source turns out unusable, so that the error message
        // shows instead.
        still.visibility = View.GONE
        val mediaSource = source?.mediaSource
        // A null source object, or one holding neither an ad source nor a content source, shows
        // the error and leaves the player untouched.
        if (mediaSource == null) {
            error.visibility = View.VISIBLE
            return
        }
        error.visibility = View.GONE
        // mediaSource is the ad-wrapped source when there is one, and otherwise the content
        // source.
        player.setMediaSource(mediaSource)
        player.prepare()
        dispatchPlayWhenReady(play)
    }

    private fun dispatchPlayWhenReady(play: Boolean) {
        val player = player ?: return
        // With a dispatcher, the request goes through it; without one, playWhenReady is set on the
        // player directly.
        dispatcher?.dispatchSetPlayWhenReady(player, play) ?: run { player.playWhenReady = play }
    }

    fun pause() = dispatchPlayWhenReady(false)

    fun addListener(listener: Player.Listener) {
        listeners.add(listener)
        // The listener is kept in the list and also added to the current player, if there is one,
        // so it carries over when the player changes.
        player?.addListener(listener)
    }

    fun removeListener(listener: Player.Listener) {
        listeners.remove(listener)
        player?.removeListener(listener)
    }

    fun setControlDispatcher(dispatcher: AudioFocusDispatcher?) {
        this.dispatcher = dispatcher
    }

    fun setControlClickListener(listener: OnControlClick?) {
        clickListener = listener
    }

    fun setControllerVisibilityListener(listener: ControllerVisibilityListener?) {
        // A new wrapper is installed on each call, and a null listener still installs one that
        // does nothing.
        surface.setControllerVisibilityListener(PlayerView.ControllerVisibilityListener { visibility ->
            if (visibility == View.VISIBLE) listener?.onShowController() else listener?.onHideController()
        })
    }

    fun setSpinnerColor(filter: ColorFilter) {
        spinner.indeterminateDrawable?.colorFilter = filter
    }

    fun setExitDrawable(drawable: Drawable?) {
        exit.setImageDrawable(drawable)
    }

    fun showController() = surface.showController()

    fun hideController() = surface.hideController()

    fun hideError() {
        error.visibility = View.GONE
    }

    /** IMA draws an ad's skip button in the ad overlay; this build's IMA stand-in plays no ad, so there is none to hide. */
    fun hideSkip() = Unit

    fun setTitle(text: String) {
        title.text = text
        // Whether the title shows depends on its text, so the configuration is applied again.
        applyConfiguration()
    }

    fun setShareShowing(showing: Boolean) {
        shareShowing = showing
        applyConfiguration()
    }

    fun setViewConfiguration(configuration: Configuration) {
        this.configuration = configuration
        applyConfiguration()
    }

    private fun applyConfiguration() {
        val live = configuration == Configuration.LIVE || configuration == Configuration.LIVE_FULLSCREEN
        val titled = configuration == Configuration.VOD_FULLSCREEN || configuration == Configuration.LIVE_FULLSCREEN
        // An empty title stays hidden, even in the fullscreen configurations.
        title.visibility = if (titled && title.text.isNotEmpty()) View.VISIBLE else View.GONE
        share.visibility = if (configuration == Configuration.VOD_FULLSCREEN && shareShowing) View.VISIBLE else View.GONE
        exit.visibility = if (configuration == Configuration.AD) View.GONE else View.VISIBLE
        mute.visibility = if (live) View.VISIBLE else View.GONE
        // A video of a list (the fullscreen viewer) steps to the one before or after it.
        previous.visibility = if (configuration == Configuration.VOD_FULLSCREEN) View.VISIBLE else View.GONE
        // Previous and next always show or hide together.
        next.visibility = previous.visibility
        // A live stream has no timeline to seek, so it shows no playback controls.
        surface.useController = !live
    }

    fun setMute(muted: Boolean) {
        // Volume 0 mutes the current player without pausing it, and the icon is swapped to match.
        player?.volume = if (muted) 0f else 1f
        mute.setImageResource(if (muted) R.drawable.ic_volume_off else R.drawable.ic_volume_up)
    }

    fun setStillImage(url: String) {
        still.visibility = View.VISIBLE
        // Picasso loads the image into the view asynchronously. The still shows at once, and
        // prepare hides it again.
        Picasso.get().load(url).into(still)
    }

    fun setStillClickListener(listener: (View) -> Unit) {
        still.setOnClickListener(listener)
    }
}
