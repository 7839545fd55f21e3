/*
 * Binds one video card in a scrolling list to a shared player container. It shows a still image,
 * title, text, date and share button, and swaps in live video when a container is attached.
 * setVideo supplies the content URL and an optional VAST ad URI, getMedia resolves the media type
 * asynchronously into a mediaSourceObject, and playMedia prepares, seeks and starts the
 * container's ExoPlayer. setPlayerContainer hooks listeners, texture view and controller onto a
 * container, and resumeMedia reuses one already bound. pauseMedia, removePlayer and detach undo
 * this and save the position through the presenter, and the playerContainer, mediaSourceObject,
 * prepared and mediaTypeSubscription fields are shared by all these paths.
 */
package com.obdaro.android.ui.video.view

import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.net.Uri
import android.view.LayoutInflater
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.util.Util
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.MediaSourceEventListener
import androidx.media3.exoplayer.source.ads.AdsMediaSource
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerControlView
import androidx.media3.ui.SubtitleView
import androidx.transition.Fade
import androidx.transition.TransitionManager
import com.obdaro.android.domain.analytics.CustomEventDataMapper
import com.obdaro.android.domain.analytics.TrackEventUseCase
import com.obdaro.android.mln.R
import com.obdaro.android.mln.session.MLNSession
import com.obdaro.android.mln.session.comscore.ComscoreEventRecorder.ComscoreEventListener
import com.obdaro.android.mln.session.comscore.ComscoreEventRecorder.ComscoreVideoData
import com.obdaro.android.ui.navigation.MlnUriIntents
import com.obdaro.android.ui.utils.formatters.DateFormatter
import com.obdaro.android.ui.video.DefaultVideoAdsListener
import com.obdaro.android.ui.video.ExoUtils
import com.obdaro.android.ui.video.ExoUtils.AdViewBits
import com.obdaro.android.ui.video.ExoUtils.MediaSourceObject
import com.obdaro.android.ui.video.interfaces.Playable
import com.obdaro.android.ui.video.interfaces.PlayerActivity
import com.obdaro.android.ui.video.viewmodel.VideoPresenter
import com.obdaro.android.ui.video.viewmodel.VideoPresenter.VideoView
import com.obdaro.mlndata.content.Category
import com.obdaro.mlndata.content.Subcategory
import com.obdaro.mlndata.content.impl.MediaItem
import com.obdaro.mlndata.content.impl.Shareable
import com.ixrotor.android.mln.kotlin.extensions.bindOrHide
import com.ixrotor.android.mln.kotlin.extensions.context
import com.ixrotor.android.mln.streams.adapter.PresentableViewHolder
import com.ixrotor.android.mln.streams.adapter.ViewHolderFactory
import com.squareup.picasso.Picasso
import java.io.IOException
import java.util.Formatter
import java.util.Locale
import pl.droidsonroids.gif.GifImageView
import rx.Subscription
import timber.log.Timber

/**
 * Acts both as the presenter's VideoView and as a Playable. Views are looked up once in init.
 * setPlayerContainer and removePlayer can set, swap or clear the container at any time, so each
 * use of it is null-checked.
 */
class VideoViewHolder(view: View) : PresentableViewHolder<VideoView, VideoPresenter>(view), VideoView,
    Playable {
    /**
     * Reports the still image's laid-out size, not the decoded video's size, so the value is zero
     * until the still has been measured.
     */
    val videoHeight: Int
        get() = stillView.height

    val videoWidth: Int
        get() = stillView.width

    val title: String?
        get() = titleString

    /**
     * Wraps the ad overlay frame and its place in the constraint layout. Its overlay is shown
     * while an ad plays and cleared when the current source has no ad part.
     */
    val adViewBits: AdViewBits
    private val dimmerOverlay: View
    private val videoFrame: AspectRatioFrameLayout
    private val subtitleView: SubtitleView
    private val shutter: View
    private val errorGroup: Group
    private val errorGifView: GifImageView
    private val controller: PlayerControlView
    private val constraintLayout: ConstraintLayout
    private val loadingSpinner: ProgressBar
    private val stillGroup: Group
    private val stillView: ImageView
    private val titleView: TextView
    private val contentView: TextView
    private val dateView: TextView
    private val shareButton: ImageView
    private val bottomInfoGroup: Group
    private val durationView: TextView
    private val ccButton: ImageButton
    private val nextButton: ImageButton
    private val prevButton: ImageButton
    private val playButton: ImageButton
    private val pauseButton: ImageButton
    /**
     * Scratch buffer and formatter reused by Util.getStringForTime, which clears the builder on
     * each call, so remaining-time updates do not allocate a new formatter.
     */
    private val formatBuilder: StringBuilder
    private val formatter: Formatter

    /**
     * Container currently bound to this holder. It is null between removePlayer and the next
     * successful setPlayerContainer.
     */
    private var playerContainer: PlayerContainer? = null
    /**
     * contentUrl and adUri hold the last values passed to setVideo and are read by getMedia when
     * it builds a source.
     */
    private var contentUrl: String? = null
    private var adUri: Uri? = null
    /**
     * Pending media-type lookup from getMedia. playMedia treats a live subscription as still
     * loading rather than as an error.
     */
    private var mediaTypeSubscription: Subscription? = null
    /**
     * Checked in detach to fire the content view's click listener before that listener is cleared.
     */
    private var isContentExpanded = false
    /**
     * Set once playMedia has prepared the player and reset by removePlayer. It decides whether a
     * tap on the still resumes the container or starts over through playMedia.
     */
    private var prepared = false
    private var shareData: Shareable.Share? = null
    private var titleString: String? = null
    /**
     * Video id and title captured in setVideo. When present, setPlayerContainer attaches a
     * ComscoreEventListener built from them, and removePlayer or a container swap removes it
     * again.
     */
    private var comscoreVideoData: ComscoreVideoData? = null
    private var comscoreListener: ComscoreEventListener? = null
    /**
     * Built by getMedia once the media type is known. While null, playMedia starts a lookup
     * instead of playing; detach releases and clears it.
     */
    private var mediaSourceObject: MediaSourceObject? = null
    /**
     * Keeps the ad overlay, spinner, error view and controller timeout in step with the player's
     * state.
     */
    private val playerEventListener: Player.Listener = object : Player.Listener {
        override fun onTracksChanged(tracks: Tracks) {
            super.onTracksChanged(tracks)
            // Each time the track set changes, the overlay follows whether the player is in an ad,
            // for example at the switch from a pre-roll to content.
            if (playerContainer?.player?.isPlayingAd == true) {
                adViewBits.setOverlayVisibility(View.VISIBLE)
            } else {
                adViewBits.setOverlayVisibility(View.GONE)
            }
        }

        override fun onPlayerError(error: PlaybackException) {
            // The error view is shown first for every error; the branches below only choose the
            // log label.
            showError()
            when (error.errorCode) {
                PlaybackException.ERROR_CODE_UNSPECIFIED -> Timber.e("TYPE_UNEXPECTED: ${error.message}")
                PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE -> Timber.e(
                    "TYPE_OUT_OF_MEMORY: ${error.message}"
                )

                PlaybackException.ERROR_CODE_REMOTE_ERROR -> Timber.e("TYPE_REMOTE: ${error.message}")
                PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED -> Timber.e(
                    "TYPE_RENDERER: ${error.message}"
                )

                PlaybackException.ERROR_CODE_DECODING_FAILED -> Timber.e("TYPE_SOURCE: ${error.message}")
                else -> Timber.e("UNKNOWN ERROR: ${error.message}")
            }
        }

        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            // The spinner appears only while buffering and never on top of a visible error view;
            // every other state hides it.
            if (playbackState == Player.STATE_BUFFERING && errorGroup.visibility != View.VISIBLE) {
                showSpinner()
            } else {
                hideSpinner()
            }
            // While playing, the controller hides itself after four seconds. In the idle or ended
            // state a timeout of 0 keeps it on screen until it is hidden explicitly. That check
            // comes second, so it wins when both apply.
            if (playWhenReady) {
                controller.showTimeoutMs = 4000
            }
            if (playbackState == Player.STATE_IDLE || playbackState == Player.STATE_ENDED) {
                controller.showTimeoutMs = 0
            }
            // Play/pause icons and bottom info are refreshed on every state change through
            // showController.
            showController()
        }
    }

    /**
     * Keeps the frame a fixed-height 16:9 box whatever size the stream reports, and lifts the
     * shutter once a frame is drawn.
     */
    private val videoListener: Player.Listener = object : Player.Listener {
        override fun onVideoSizeChanged(videoSize: VideoSize) {
            val v_height = videoSize.height
            videoFrame.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT
            videoFrame.setAspectRatio(16f / 9f)
        }

        override fun onRenderedFirstFrame() {
            // The shutter covers the texture until real video is drawn; removePlayer shows it
            // again for the next video.
            shutter.visibility = View.GONE
        }
    }

    /**
     * Falls back to playing content alone when the ad part of the source fails to load.
     */
    private val adsSourceListener: MediaSourceEventListener = object : DefaultVideoAdsListener {
        override fun onLoadError(
            windowIndex: Int,
            mediaPeriodId: MediaSource.MediaPeriodId?,
            loadEventInfo: LoadEventInfo,
            mediaLoadData: MediaLoadData,
            error: IOException,
            wasCanceled: Boolean
        ) {
            // Only ad load failures are acted on; other IOExceptions are ignored by this listener.
            if (error is AdsMediaSource.AdLoadException) {
                Timber.w("Ad Load Error: ${error.message}")
                playerContainer?.let {
                    // Preparing with the content source alone drops the ads wrapper, so playback
                    // continues without ads. This reads the content source from mediaSourceObject,
                    // which getMedia sets before playing.
                    it.player?.prepare(
                        mediaSourceObject?.contentSource!!
                    )
                }
            }
        }
    }
    /**
     * Tapping the video turns sound on, then shows the controls unless an ad is playing.
     */
    private val controllerListener = View.OnClickListener {
        playerContainer?.enableAudio()
        if (playerContainer?.player?.isPlayingAd == false) {
            showController()
        }
    }
    /**
     * Ad taps bring up the controller, and skipping an ad hides it again.
     */
    private val adTappedListener = object : PlayerContainer.OnAdTappedListener {
        override fun onAdTapped() {
            showController()
        }

        override fun onAdSkipped() {
            hideController()
        }
    }

    /**
     * A single Runnable instance lets updateDuration remove its own pending post before scheduling
     * the next one.
     */
    private val updateDurationAction = Runnable { updateDuration() }

    /**
     * Refreshes the remaining-time label and reschedules itself while the controller is visible;
     * once the controller is hidden or the player is gone, it stops posting. Example: at position
     * 3250 while playing, the delay is 1000 - 250 = 750 ms, landing on 4000. At 3900 the gap would
     * be 100, which is under 200, so it becomes 1100 and lands on 5000. When paused it repeats
     * every 1000 ms.
     */
    private fun updateDuration() {
        // Removing first keeps only one pending refresh, even when showController and the posted
        // runnable both call in.
        durationView.removeCallbacks(updateDurationAction)
        val player = playerContainer?.player
        if (player != null && controller.visibility == View.VISIBLE) {
            val position = player.currentPosition
            // While playing, refresh close to the next whole second of playback.
            var update = 1000L
            if (player.playWhenReady && player.playbackState == Player.STATE_READY) {
                update -= position % 1000L
                if (update < 200L) {
                    update += 1000L
                }
            }
            durationView.text = remainingTime(player, position)
            durationView.postDelayed(updateDurationAction, update)
        }
    }

    /**
     * Counts down from the end: with duration 60000 and position 15000, the label shows 0:45.
     */
    private fun remainingTime(player: ExoPlayer, position: Long): String {
        val remainingTime = player.duration - position
        return Util.getStringForTime(formatBuilder, formatter, remainingTime)
    }

    /**
     * Fades the dimmer overlay in or out. The Fade is targeted at the overlay id, so only the
     * overlay is animated by this transition.
     */
    private fun dimView(shouldDim: Boolean) {
        val visibility: Int
        if (shouldDim) {
            visibility = View.VISIBLE
        } else {
            visibility = View.GONE
        }
        TransitionManager.beginDelayedTransition(
            itemView as ViewGroup,
            Fade().addTarget(dimmerOverlay.id)
        )
        dimmerOverlay.visibility = visibility
    }

    /**
     * Syncs the play/pause icons first, even when buffering, then returns without showing the
     * controller while buffering. Otherwise it hides the bottom info during ads and refreshes the
     * CC button. It starts the duration loop only if the controller was not already visible, since
     * a visible one would already be refreshing.
     */
    private fun showController() {
        if (playerContainer != null && playerContainer!!.playing()) {
            showPauseButton()
        } else {
            showPlayButton()
        }
        if (playerContainer != null && playerContainer!!.player?.playbackState == Player.STATE_BUFFERING) {
            return
        }
        bottomInfoGroup.visibility =
            if (playerContainer != null && playerContainer!!.player?.isPlayingAd == true) View.GONE else View.VISIBLE
        configureCCButton()
        // isShown is read before show(), so the check reflects the state before this call.
        val isControllerVisible = controller.isShown
        controller.show()
        if (isControllerVisible) {
            return
        }
        updateDuration()
    }

    private fun showPauseButton() {
        playButton.visibility = View.GONE
        pauseButton.visibility = View.VISIBLE
    }

    private fun showPlayButton() {
        pauseButton.visibility = View.GONE
        playButton.visibility = View.VISIBLE
    }

    /**
     * Hiding also ends the duration loop at its next run, because updateDuration checks the
     * controller's visibility.
     */
    fun hideController() {
        controller.hide()
    }

    /**
     * hideStill and showStill flip the still image and the ad overlay in opposite directions;
     * showStill also clears the spinner.
     */
    private fun hideStill() {
        adViewBits.setOverlayVisibility(View.VISIBLE)
        stillGroup.visibility = View.GONE
    }

    private fun showStill() {
        stillGroup.visibility = View.VISIBLE
        adViewBits.setOverlayVisibility(View.GONE)
        hideSpinner()
    }

    private fun showSpinner() {
        loadingSpinner.visibility = View.VISIBLE
    }

    private fun hideSpinner() {
        loadingSpinner.visibility = View.GONE
    }

    /**
     * Returns early while the error gif is already up, so repeated errors do not reset it.
     * Otherwise a tap on the gif brings up the controller, and the error group replaces still,
     * controller and spinner. The texture becomes INVISIBLE, which keeps its layout space.
     */
    private fun showError() {
        if (errorGifView.visibility == View.VISIBLE) {
            return
        }
        errorGifView.setOnClickListener { showController() }
        errorGifView.setImageResource(R.drawable.video_error_bg)
        errorGroup.visibility = View.VISIBLE
        hideStill()
        hideController()
        hideSpinner()
        val view =
            if (playerContainer == null) null else playerContainer!!.textureView as TextureView?
        view?.visibility = View.INVISIBLE
    }

    /**
     * Reverses showError and returns to the still image; playMedia hides the still again when it
     * starts.
     */
    private fun hideError() {
        errorGifView.setOnClickListener(null)
        errorGroup.visibility = View.GONE
        val view =
            if (playerContainer == null) null else playerContainer!!.textureView as TextureView?
        view?.visibility = View.VISIBLE
        showStill()
    }

    /**
     * Stores the resume position in the presenter. A position at or past the end stores 0, so a
     * video watched to 60000 of 60000 ms restarts from the beginning next time. It reads the
     * container, so callers run it before removePlayer clears the container.
     */
    private fun saveState() {
        val player = if (playerContainer == null) null else playerContainer!!.player
        if (player != null && presenter != null) {
            presenter!!.position =
                if (player.currentPosition >= player.duration) 0 else player.currentPosition
        }
    }

    private fun whiteCC() {
        ccButton.setImageResource(R.drawable.ic_closed_caption_white)
    }

    private fun greyCC() {
        ccButton.setImageResource(R.drawable.ic_closed_caption_grey)
    }

    /**
     * Shows the CC button only when the container reports a caption index of 0 or more. The icon
     * is set white here when captions are on. Each click toggles captions and repaints the icon
     * from the new state. With no container or no index, the button is hidden.
     */
    private fun configureCCButton() {
        if (playerContainer != null) {
            if (playerContainer!!.ccIndex >= 0) {
                Timber.e("Showing CC button.")
                ccButton.visibility = View.VISIBLE
                if (playerContainer != null && playerContainer!!.ccOn) {
                    whiteCC()
                }
                ccButton.setOnClickListener {
                    playerContainer?.toggleCC()
                    if (playerContainer != null && playerContainer!!.ccOn) {
                        whiteCC()
                    } else {
                        greyCC()
                    }
                }
                return
            }
        }
        Timber.e("no CC availible")
        ccButton.visibility = View.GONE
    }

    /**
     * Repaints the CC icon from the container's state. When captions are off, it also empties the
     * subtitle view so cues from earlier playback are not left on screen.
     */
    private fun validateCC() {
        if (playerContainer != null && playerContainer!!.ccOn) {
            whiteCC()
        } else {
            greyCC()
            subtitleView.setCues(null)
        }
    }

    /**
     * Binds a container to this holder. If that container is already bound, only a resume is
     * posted, and the still's tap action depends on prepared. Otherwise the old container is
     * unhooked, and the new one receives the texture parent, listeners and controller. Audio and
     * autoplay follow the flags.
     */
    override fun setPlayerContainer(playerContainer: PlayerContainer, autoPlay: Boolean, withAudio: Boolean) {
        if (playerContainer == this.playerContainer) {
            itemView.post { resumeMedia(playerContainer, autoPlay) }
            if (prepared) {
                stillView.setOnClickListener { resumeMedia(playerContainer, true) }
            } else {
                stillView.setOnClickListener { playMedia() }
            }
            return
        }
        // A different container is unhooked from this holder before the new one is taken.
        this.playerContainer?.apply {
            player.removeListener(videoListener)
            player.removeListener(playerEventListener)
            comscoreListener?.let { player.removeListener(it) }
            textureView.setOnClickListener(null)
            setController(null, null)
        }
        // The ad overlay is kept only while the current source carries ads.
        if (mediaSourceObject == null || !mediaSourceObject!!.hasAdSource()) {
            adViewBits.clearOverlay()
        }
        val host = videoFrame as ViewGroup
        playerContainer.viewHolderAttached()
        playerContainer.setTextureParent(host)
        // An errored container shows the error view and returns before any listener is added or
        // the playerContainer field is updated.
        if (playerContainer.errored) {
            showError()
            dimView(false)
            return
        }
        // The same listener instances are removed in removePlayer and on the next swap, which is
        // why they are fields rather than new objects here.
        playerContainer.player.addListener(playerEventListener)
        val videoData = comscoreVideoData
        if (videoData != null) {
            // A fresh Comscore listener is made for each binding, and only when setVideo has
            // supplied video data.
            comscoreListener = ComscoreEventListener(context, playerContainer.player, videoData)
            playerContainer.player.addListener(comscoreListener!!)
        }
        playerContainer.player.addListener(videoListener)
        this.playerContainer = playerContainer
        val textureView =
            if (this.playerContainer == null) null else this.playerContainer!!.textureView as TextureView?
        if (textureView != null && this.playerContainer != null && this.playerContainer!!.player != null) {
            this.playerContainer!!.player!!.setVideoTextureView(textureView)
        }
        controller.player = if (this.playerContainer == null) null else this.playerContainer!!.player
        this.playerContainer?.setController(controller, adTappedListener)
        // Audio is turned on when requested or when playback waits for a user tap. Silent autoplay
        // leaves audio as the container has it, and a later tap on the video enables it through
        // controllerListener.
        if (withAudio || !autoPlay) {
            playerContainer.enableAudio()
        }
        playerContainer.textureView.setOnClickListener(controllerListener)
        if (autoPlay) {
            // Posting runs playMedia on a later main-thread turn, after this binding has finished.
            itemView.post { playMedia() }
        }
        stillView.setOnClickListener { playMedia() }
    }

    /**
     * Starts playback for the bound video. With no source yet, it begins a lookup and returns, and
     * getMedia calls back here when done. If the player already wants to play, nothing happens.
     * Otherwise it prepares the source, seeks to the later of the saved and the container's
     * position, sets the CC state and starts playing.
     */
    override fun playMedia() {
        MLNSession.getExistingInstance(context)
        if (mediaSourceObject == null) {
            getMedia(playerContainer != null && playerContainer!!.playing())
            return
        }
        if (playerContainer != null && playerContainer!!.player != null) {
            // playWhenReady being true means this player is already playing or about to, so a
            // second prepare is avoided.
            if (playerContainer!!.player!!.playWhenReady) {
                return
            }
        }
        dimView(false)
        presenter?.recordVideoView()
        hideController()
        if (mediaSourceObject == null || playerContainer != null && playerContainer!!.errored) {
            // While a lookup is still pending the error view is held back; only when no lookup is
            // pending does a missing source or errored container show it.
            if ((mediaTypeSubscription != null) && !mediaTypeSubscription!!.isUnsubscribed) {
                Timber.d("waiting on shit to come back")
            } else {
                showError()
            }
            return
        }
        hideError()
        // The player is handed to the source object before prepare.
        mediaSourceObject!!.setPlayer(if (playerContainer == null) null else playerContainer!!.player)
        if (playerContainer != null && playerContainer!!.player != null) {
            playerContainer?.player?.prepare(mediaSourceObject!!.mediaSource!!)
        }
        prepared = true
        val videoPos = if (presenter == null) 0L else presenter!!.position
        // Takes the later of the two positions: presenter 12000 and container 5000 gives 12000.
        val bestPos =
            if (playerContainer == null || playerContainer!!.currentPosition < videoPos) {
                videoPos
            } else {
                playerContainer!!.currentPosition
            }
        if (playerContainer != null && playerContainer!!.player != null) {
            playerContainer!!.player!!.seekTo(bestPos)
        }
        if (playerContainer != null && playerContainer!!.ccOn) {
            whiteCC()
        } else {
            subtitleView.setCues(null)
            greyCC()
        }
        if (playerContainer != null && playerContainer!!.player != null) {
            playerContainer!!.player!!.playWhenReady = true
        }
        hideStill()
    }

    /**
     * Restarts a container this holder already shows. A different container goes through
     * setPlayerContainer with the activity's autoplay flag and audio on, which requires the
     * context to be a PlayerActivity; otherwise the call only logs. With no source yet, the
     * controls are hidden and nothing plays.
     */
    override fun resumeMedia(playerContainer: PlayerContainer, autoPlay: Boolean) {
        if (mediaSourceObject == null) {
            hideController()
            return
        }
        if (playerContainer != this.playerContainer) {
            if (context is PlayerActivity) {
                setPlayerContainer(
                    playerContainer,
                    (context as PlayerActivity).autoPlay,
                    true
                )
            } else {
                Timber.e("viewholder context is not player activity: " + context.javaClass.simpleName)
            }
            return
        }
        this.playerContainer = playerContainer
        playerContainer.setController(controller, adTappedListener)
        playerContainer.setTextureParent(videoFrame as ViewGroup)
        playerContainer.textureView.setOnClickListener(controllerListener)
        validateCC()
        // The autoPlay flag decides the UI: paused shows the controller, while playing hides both
        // the controller and the still.
        playerContainer.player.playWhenReady = autoPlay
        if (!playerContainer.player.playWhenReady) {
            showController()
        } else {
            hideController()
            hideStill()
        }
        dimView(false)
    }

    /**
     * Stops playback without releasing anything, shows the still, and saves the position for a
     * later playMedia or resume.
     */
    override fun pauseMedia() {
        val player = if (playerContainer == null) null else playerContainer!!.player
        player?.playWhenReady = false
        showStill()
        saveState()
    }

    /**
     * Detaches and resets the bound container so another holder can take it. Playback stops, the
     * listeners and the video surface are removed, and errored and currentPosition are cleared.
     * The holder returns to a dimmed still with the shutter up.
     */
    override fun removePlayer() {
        prepared = false
        shutter.visibility = View.VISIBLE
        dimView(true)
        if (playerContainer != null) {
            val player = playerContainer!!.player
            player.stop()
            player.removeListener(videoListener)
            player.removeListener(playerEventListener)
            if (comscoreListener != null) {
                player.removeListener(comscoreListener!!)
            }
            player.clearVideoSurface()
            // Clearing errored lets the next holder play through this container instead of showing
            // the error view straight away.
            playerContainer!!.errored = false
            playerContainer!!.viewHolderDetached()
            playerContainer!!.setController(null, null)
            playerContainer!!.currentPosition = 0
        }
        if (errorGroup.visibility == View.VISIBLE) {
            hideError()
        }
        playerContainer = null
        controller.player = null
        ccButton.setOnClickListener(null)
        hideController()
        showStill()
    }

    /**
     * Records the view twice: once as a session media event and once through the analytics use
     * case.
     */
    override fun onRecordVideoView(cat: Category, subcat: Subcategory, title: String, videoUrl: String) {
        val mlnSession = MLNSession.getExistingInstance(context)
        mlnSession.recordEvent(
            mlnSession
                .eventFactory
                .createMediaViewEvent(cat.name, subcat.name, title, videoUrl, MediaItem.MediaType.VIDEO)
        )

        TrackEventUseCase().invoke(
            CustomEventDataMapper.mapVideoViewContent(cat.name, subcat.name, title, videoUrl)
        )
    }

    override fun getShareData(): Shareable.Share? {
        return shareData
    }

    /**
     * A blank URL loads the default still named by a string resource. The placeholder shows until
     * the image arrives, and fit with centerCrop fills the still view.
     */
    override fun setArtwork(imageUrl: String?) {
        var requestCreator = if (imageUrl.isNullOrBlank())
            Picasso.get().load(Uri.parse(context.getString(R.string.default_video_still)))
        else
            Picasso.get().load(Uri.parse(imageUrl))

        val placeholder = ContextCompat.getDrawable(context, R.drawable.image_placeholder)!!

        requestCreator
            .placeholder(placeholder)
            .centerCrop()
            .fit()
            .into(stillView)
        if (mediaSourceObject == null || !mediaSourceObject!!.hasAdSource()) {
            adViewBits.clearOverlay()
        }
    }

    override fun setContent(content: String?) {
        if (content.isNullOrBlank()) {
            contentView.visibility = View.GONE
        } else {
            contentView.visibility = View.VISIBLE
            contentView.text = content
        }
    }

    override fun setPubDate(pubDate: Long?) {
        // A null date leaves the current text unchanged.
        if (pubDate != null) {
            dateView.text = DateFormatter.formatElapsedTime(context.resources, pubDate)
        }
    }

    override fun setShare(share: Shareable.Share?) {
        // Stored so getShareData can return it; the button's click shares it through onShare.
        shareData = share
        shareButton.bindOrHide(share) { theShareData ->
            setOnClickListener {
                onShare(theShareData)
            }
        }
    }

    override fun setTitle(title: String?) {
        titleString = title
        titleView.bindOrHide(title) {
            text = titleString
        }
    }

    /**
     * Takes new media for this card. The Comscore data is replaced even on the early returns. If
     * the current source already has ads, the method returns. A null URL shows the error view.
     * Otherwise the URL and ad URI are stored for getMedia, subtitles take the user's style, and
     * playback starts when the container is playing or set to autoplay.
     */
    override fun setVideo(videoUrl: String?, videoTitle: String?, videoId: String?, vastUri: Uri?) {
        comscoreVideoData = ComscoreVideoData(videoId, videoTitle)
        val isPlaying: Boolean
        if (mediaSourceObject != null && mediaSourceObject!!.hasAdSource()) {
            Timber.e("Video already has ad so all sources are a go. returning")
            return
        } else if (videoUrl == null) {
            Timber.e("Erroring player. videoUrl is null.")
            showError()
            return
        }
        isPlaying = playerContainer != null && playerContainer!!.playing()
        contentUrl = videoUrl
        adUri = vastUri
        subtitleView.setUserDefaultStyle()
        subtitleView.setUserDefaultTextSize()
        hideController()
        if (isPlaying || playerContainer != null && playerContainer!!.autoPlay) {
            playMedia()
        }
    }

    /**
     * Resolves the media type for contentUrl and builds the source from it. Any earlier lookup is
     * cancelled first, so only the latest one can set mediaSourceObject. When the container
     * autoplays or playback was running, the spinner replaces the still while the lookup runs.
     */
    private fun getMedia(wasPlaying: Boolean) {
        // With no URL there is no source to resolve, so the error view is shown.
        if (contentUrl.isNullOrBlank()) {
            showError()
            return
        }
        if (mediaTypeSubscription != null) {
            mediaTypeSubscription!!.unsubscribe()
        }
        if ((playerContainer != null && playerContainer!!.autoPlay) || wasPlaying) {
            showSpinner()
            hideStill()
        }
        // An ad builder exists only when setVideo supplied a VAST URI; without one the source is
        // content only.
        var adBits: ExoUtils.AdBuilder? = null
        val vastUri = adUri
        if (vastUri != null) {
            adBits = ExoUtils.AdBuilder(
                vastUri,
                adViewBits,
                playerContainer?.adEventListener,
                adsSourceListener
            )
        }

        // Local copies fix the URL and ad builder the callback uses, even if setVideo changes the
        // fields in the meantime.
        val contentUrlClone = contentUrl!!
        val finalAdBits = adBits

        val request = ExoUtils.resolveMediaType(contentUrlClone)
            .subscribe({ mediaType ->
                mediaSourceObject = ExoUtils.getMediaSourceObject(
                    context,
                    contentUrlClone,
                    mediaType!!,
                    null,
                    finalAdBits
                )
                // A source was built, so playMedia plays it; errors show the error view below.
                playMedia()
            }, { error ->
                Timber.w(error, "Unable to get mediaSourceObject for url:$contentUrlClone and vastUri:${adUri?.toString()}")
                //no source could be built, so show the error view.
                showError()
            }
            )

        mediaTypeSubscription = request
    }

    override fun onShare(share: Shareable.Share) {
        context.startActivity(MlnUriIntents.shareIntent(context, share))
    }

    /**
     * Pauses, then clears any error view back to the still.
     */
    override fun stop() {
        pauseMedia()
        hideError()
    }

    /**
     * Tears the card down for reuse. pauseMedia runs before removePlayer, so the position is saved
     * while the container is still bound. The lookup is cancelled and the source released before
     * the container is reset.
     */
    override fun detach() {
        shareButton.setOnClickListener(null)
        shareData = null
        stillView.setOnClickListener(null)
        if (isContentExpanded) {
            // Fires the content view's click listener while it is still set, before it is cleared
            // below.
            contentView.callOnClick()
        }
        contentView.setOnClickListener(null)
        pauseMedia()
        if (mediaTypeSubscription != null) {
            mediaTypeSubscription!!.unsubscribe()
        }
        mediaTypeSubscription = null

        if (mediaSourceObject != null) {
            mediaSourceObject!!.release()
            mediaSourceObject = null
        }
        removePlayer()
        titleString = null
    }

    companion object {
        @JvmStatic
        val FACTORY: ViewHolderFactory<VideoViewHolder> = object : ViewHolderFactory<VideoViewHolder> {
            override fun createViewHolder(parent: ViewGroup): VideoViewHolder {
                val view =
                    LayoutInflater.from(parent.context).inflate(R.layout.view_video_cell, parent, false)
                return VideoViewHolder(view)
            }

            override fun getViewHolderType(): Class<out VideoViewHolder> {
                return VideoViewHolder::class.java
            }
        }
    }

    init {
        dimmerOverlay = itemView.findTypedView<View>(R.id.overlay)
        videoFrame = itemView.findTypedView<AspectRatioFrameLayout>(R.id.video_frame)
        subtitleView = videoFrame.findTypedView<SubtitleView>(R.id.subtitle_view)
        shutter = videoFrame.findTypedView<View>(R.id.shutter)
        errorGroup = itemView.findTypedView<Group>(R.id.error_group)
        errorGifView = itemView.findTypedView<GifImageView>(R.id.error_gif_surface)
        controller = itemView.findTypedView<PlayerControlView>(R.id.controller_topless)

        bottomInfoGroup = controller.findTypedView<Group>(R.id.bottom_info_group)
        durationView = controller.findTypedView<TextView>(R.id.duration)
        ccButton = controller.findTypedView<ImageButton>(R.id.closed_caption)
        nextButton = controller.findTypedView<ImageButton>(R.id.next)
        // The next and previous buttons are hidden for this card.
        nextButton.visibility = View.GONE
        prevButton = controller.findTypedView<ImageButton>(R.id.previous)
        prevButton.visibility = View.GONE
        playButton = controller.findTypedView<ImageButton>(R.id.exo_play)
        // Play and pause act on whichever player the controller holds at tap time, so they do
        // nothing after removePlayer sets it to null.
        playButton.setOnClickListener { view: View? ->
            val player = controller.player
            player?.play()
        }
        pauseButton = controller.findTypedView<ImageButton>(R.id.exo_pause)
        pauseButton.setOnClickListener { view: View? ->
            val player = controller.player
            player?.pause()
        }
        constraintLayout = itemView.findTypedView<ConstraintLayout>(R.id.constraint_container)
        loadingSpinner = itemView.findTypedView<ProgressBar>(R.id.loading_spinner)
        stillGroup = itemView.findTypedView<Group>(R.id.still_group)
        stillView = itemView.findTypedView<ImageView>(R.id.still_image)
        titleView = itemView.findTypedView<TextView>(R.id.dark_video_card_title)
        contentView = itemView.findTypedView<TextView>(R.id.dark_video_card_subtitle)
        dateView = itemView.findTypedView<TextView>(R.id.dark_article_card_footer_text)
        shareButton = itemView.findTypedView<ImageView>(R.id.dark_article_card_footer_share_button)

        // SRC_IN tints the share icon's opaque pixels with the filter colour while keeping its
        // shape.
        shareButton.colorFilter = PorterDuffColorFilter(Color.parseColor("#ffFFFFFF"), PorterDuff.Mode.SRC_IN)
        // The ad overlay frame is passed together with its index among the constraint layout's
        // children and the video frame id.
        adViewBits = AdViewBits(
            itemView.findTypedView<FrameLayout>(R.id.ad_overlay),
            R.id.ad_overlay,
            constraintLayout,
            R.id.video_frame,
            constraintLayout.indexOfChild(itemView.findTypedView<View>(R.id.ad_overlay)),
            constraintLayout
        )

        formatBuilder = StringBuilder()
        // The formatter writes into formatBuilder using the default locale.
        formatter = Formatter(formatBuilder, Locale.getDefault())
    }
}

// Looks up a child view of the expected type, failing with a descriptive message otherwise.
private inline fun <reified T : View> View.findTypedView(id: Int): T =
    findViewById<View>(id) as? T
        ?: error("Unable to find view with id ${resources.getResourceEntryName(id)} and type ${T::class.java.simpleName}")
