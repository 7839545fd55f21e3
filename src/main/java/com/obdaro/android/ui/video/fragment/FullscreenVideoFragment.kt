/*
 * Shows a full-screen video screen around a PlayerContainer that the activity hands in. setPlayer
 * stores the container. Once onCreateView has inflated a layout for the current orientation and
 * found its views, setPlayerInternal moves the container's texture into the aspect-ratio frame,
 * wires the controller and listeners, and then shows either the error overlay or the controller.
 * Player callbacks drive the spinner, the error overlay and the end-of-video state, where a
 * play-again button and a one-second countdown lead on to the next video. The activity pushes in
 * previous/next availability, title, share data, size and ad overlay through setters, and it
 * handles navigation and exit as a PlayerActivity. removePlayerContainer undoes the wiring before
 * a container is replaced and when the view is destroyed.
 */
package com.obdaro.android.ui.video.fragment

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.core.view.updateLayoutParams
import androidx.fragment.app.Fragment
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.common.util.Util
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerControlView
import androidx.media3.ui.SubtitleView
import com.obdaro.android.mln.R
import com.obdaro.android.mln.application.AdEnabledActivity
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.navigation.MlnUriIntents
import com.obdaro.android.ui.video.ExoUtils
import com.obdaro.android.ui.video.interfaces.PlayerActivity
import com.obdaro.android.ui.video.view.PlayerContainer
import com.obdaro.mlndata.content.impl.Shareable
import com.ixrotor.android.mln.kotlin.extensions.bindOrHide
import pl.droidsonroids.gif.GifImageView
import java.util.Formatter
import java.util.Locale

/**
 * The activity must assign TAG before exit is tapped, and it should call setTitle, setShareData
 * and setPlayerSize before the container is attached, because setPlayerInternal reads those values
 * only at attach time.
 */
class FullscreenVideoFragment : Fragment() {
    private lateinit var videoFrame: AspectRatioFrameLayout
    private lateinit var spinner: ProgressBar
    private lateinit var errorGroup: Group
    private lateinit var errorSurface: GifImageView
    private lateinit var controller: PlayerControlView

    private lateinit var titleView: TextView
    private lateinit var subtitleView: SubtitleView
    /**
     * Nullable because onCreateView looks it up without a check, so a layout may leave it out;
     * configureControllerForAds then skips it.
     */
    private var topInfoGroup: Group? = null
    private lateinit var bottomInfoGroup: Group
    private lateinit var adOverlayContainer: ConstraintLayout
    private var adViewBits: ExoUtils.AdViewBits? = null
    private lateinit var countdownView: TextView
    private lateinit var pausePlayFrame: FrameLayout
    private lateinit var pauseButton: ImageButton
    private lateinit var playButton: ImageButton
    private lateinit var playAgainButton: ImageButton
    private lateinit var previousButton: ImageButton
    private lateinit var nextButton: ImageButton
    private lateinit var ccButton: ImageButton
    private lateinit var exitButton: ImageButton
    private lateinit var shareButton: ImageButton
    private lateinit var durationView: TextView

    /**
     * setPlayer can assign this before the view exists, and removePlayerContainer clears it; if it
     * is still null when the view is built, the error overlay is shown.
     */
    private var playerContainer: PlayerContainer? = null
    /**
     * Stops repeated STATE_ENDED callbacks from restarting the countdown; any other playback state
     * resets it to false.
     */
    private var ended: Boolean = false
    /**
     * A value of -1 means no timeout is saved; showPlayAgain stores the controller's previous
     * timeout here while forcing it to 0, and hidePlayAgain puts it back.
     */
    private var savedShowTimeoutMs = -1
    /**
     * Passed to the activity's returnToStream; it is lateinit, so reading it before assignment
     * throws.
     */
    lateinit var TAG: String
    private var title: String? = null
    private var shareData: Shareable.Share? = null

    /**
     * A value of -1 means no fixed size; both values must be positive before setPlayerInternal
     * pins the frame's layout params to them.
     */
    private var videoHeight = -1
    private var videoWidth = -1

    /**
     * The can flags decide whether tapping a button does anything, and the has flags decide
     * whether it is shown at all; disable keeps has true and can false, so the button shows grey
     * but does nothing.
     */
    private var canPrevious = true
    private var hasPrevious = true
    private var canNext = true
    private var hasNext = true
    private val defaultCountdown = 3
    /**
     * Seconds left before auto-advance; set to -1 whenever playback is not at the end, so an
     * already-posted countdown tick only clears the text.
     */
    private var count = defaultCountdown

    /**
     * Scratch buffer and formatter that Util.getStringForTime reuses on every duration tick.
     */
    private val formatBuilder = StringBuilder()
    private val formatter = Formatter(formatBuilder, Locale.getDefault())

    /**
     * Keeps the frame's aspect ratio in step with the stream: 1920x1080 with square pixels gives
     * 1920*1.0/1080 ≈ 1.78, and a zero height falls back to 1 so there is no division by zero.
     * setPlayerInternal removes this listener when a fixed size was set.
     */
    private val videoListener = object : Player.Listener {
        override fun onVideoSizeChanged(
            videoSize: VideoSize
        ) {
            super.onVideoSizeChanged(videoSize)
            val aspectRatio = if (videoSize.height == 0) {
                1f
            } else {
                (videoSize.width * videoSize.pixelWidthHeightRatio) / videoSize.height
            }
            videoFrame.setAspectRatio(aspectRatio)
        }

        override fun onRenderedFirstFrame() {
        }
    }

    /**
     * Passed to the container together with the controller; tapping an ad shows the controls, and
     * skipping it hides them.
     */
    private val adTappedListener = object : PlayerContainer.OnAdTappedListener {
        override fun onAdTapped() {
            showController(true)
        }

        override fun onAdSkipped() {
            showController(false)
        }

    }

    private val listener = object : Player.Listener {

        // The spinner tracks buffering first, then the end state is handled. On the first ENDED
        // callback the play-again button appears and the countdown starts from defaultCountdown.
        // Any other state hides play-again, clears the ended flag and sets count to -1, which
        // stops a countdown tick that was already posted.
        override fun onPlayerStateChanged(
            playWhenReady: Boolean,
            playbackState: Int
        ) {

            if (playbackState == Player.STATE_BUFFERING) {
                showSpinner()
            } else {
                hideSpinner()
            }

            if (playbackState == Player.STATE_ENDED) {
                if (!ended) {
                    ended = true
                    showPlayAgain()
                    count = defaultCountdown

                    nextCountdown()
                }
                showController(true)
            } else {
                hidePlayAgain()
                ended = false
                count = -1
            }

            showController(true)
        }


        // Recording the error on the container lets setPlayerInternal show the overlay again if
        // this container is attached later.
        override fun onPlayerError(error: PlaybackException) {
            playerContainer?.errored = true
            showError()
        }
    }

    private val updateDurationAction = Runnable {
        updateDuration()
    }
    private val updateCountdownAction = Runnable {
        nextCountdown()
    }

    /**
     * Reschedules itself once a second; the loop stops on the first tick that finds the controller
     * not visible, and showController(true) starts it again.
     */
    private fun updateDuration() {
        if (controller.visibility != View.VISIBLE) {
            return
        }

        durationView.text = remainingTime()
        durationView.postDelayed(updateDurationAction, 1000)
    }

    /**
     * With count at 3, the first call shows the message with 3 and posts a tick, the later ticks
     * show 2 and then 1, and the tick that finds 0 calls next, about three seconds after the video
     * ends. When next is not allowed, the end-of-playlist text appears only if the next button is
     * visible, and count is reset.
     */
    private fun nextCountdown() {
        if (!canNext) {
            // getString needs an attached fragment, so a tick that runs after detach stops here.
            activity ?: return
            if (nextButton.visibility == View.VISIBLE) {
                countdownView.text =
                    getString(R.string.end_of_playlist)
            } else {
                countdownView.text = ""
            }

            count = defaultCountdown
            return
        }

        // A negative count means the countdown was cancelled by a state change, so the text is
        // only cleared.
        if (count <= 0) {
            if (count == 0) {
                next()
            }
            countdownView.text = ""

        } else {
            activity ?: return
            val text = getString(R.string.next_video_msg) + " " + count + getString(R.string.ellipses)
            countdownView.text = text
            count--

            countdownView.postDelayed(updateCountdownAction, 1000)
        }
    }

    /**
     * Duration minus position: 120000 - 45000 gives 75000 ms, which Util.getStringForTime renders
     * as 1:15. With no player both values are 0.
     */
    private fun remainingTime(): String {
        val current = playerContainer?.player?.currentPosition ?: 0L
        val duration = playerContainer?.player?.duration ?: 0L

        val remaining = duration - current

        return Util.getStringForTime(formatBuilder, formatter, remaining)
    }

    private fun showSpinner() {
        spinner.visibility = View.VISIBLE
    }

    private fun hideSpinner() {
        spinner.visibility = View.GONE
    }

    /**
     * On show, the ad layout is applied again because an ad may have started or ended since the
     * last show; the duration ticks are started and the play or pause button is picked from the
     * container's playing state.
     */
    private fun showController(shouldShow: Boolean) {
        if (!shouldShow) {
            controller.hide()
        } else {
            val isPlayingAd = playerContainer?.player?.isPlayingAd ?: false
            configureControllerForAds(isPlayingAd)

            controller.show()
            updateDuration()

            if (playerContainer?.playing() == true) {
                showPauseButton()
            } else {
                showPlayButton()
            }
        }
    }

    /**
     * Repeated calls return early, so the image and click listener are set only once; tapping the
     * overlay brings the controller back so its buttons can still be reached.
     */
    private fun showError() {
        if (errorGroup.visibility == View.VISIBLE) {
            return
        }

        errorSurface.setImageResource(R.drawable.video_error_bg)
        errorGroup.visibility = View.VISIBLE

        playerContainer?.textureView?.visibility = View.INVISIBLE

        errorGroup.setOnClickListener {
            showController(true)
        }
    }

    /**
     * Reverses showError, makes the texture visible again and detaches the overlay's click
     * listener.
     */
    private fun hideError() {
        errorSurface.visibility = View.GONE
        errorGroup.visibility = View.GONE
        playerContainer?.textureView?.visibility = View.VISIBLE
        errorGroup.setOnClickListener(null)
    }

    /**
     * A timeout of 0 keeps the controller from auto-hiding while play-again is offered; the old
     * value is saved only when it is nonzero, so a second call cannot overwrite it with 0.
     */
    private fun showPlayAgain() {
        playAgainButton.visibility = View.VISIBLE

        pausePlayFrame.visibility = View.GONE
        if (controller.showTimeoutMs != 0) {
            savedShowTimeoutMs = controller.showTimeoutMs
        }
        controller.showTimeoutMs = 0

        showController(true)
    }

    private fun hidePlayAgain() {
        // Left INVISIBLE here; configureControllerForAds makes the frame visible again the next
        // time the controller is shown outside an ad.
        pausePlayFrame.visibility = View.INVISIBLE
        playAgainButton.visibility = View.INVISIBLE
        countdownView.text = ""
        if (savedShowTimeoutMs >= 0) {
            controller.showTimeoutMs = savedShowTimeoutMs
            savedShowTimeoutMs = -1
        }
    }

    /**
     * Unhooks the listeners and click handlers from the old container before dropping the
     * reference, so its callbacks no longer reach this fragment.
     */
    private fun removePlayerContainer() {
        playerContainer?.setController(null, null)
        playerContainer?.player?.removeListener(videoListener)
        playerContainer?.removeListener(listener)
        playerContainer?.textureView?.setOnClickListener(null)
        playerContainer = null
        controller.setPlayer(null)
        subtitleView.setCues(null)

        if (errorGroup.visibility == View.VISIBLE) {
            hideError()
        }

        ccButton.setOnClickListener(null)
        exitButton.setOnClickListener(null)
        shareButton.setOnClickListener(null)
    }

    /**
     * Needs the views bound in onCreateView, so it is called only from there or from setPlayer
     * once the view exists.
     */
    private fun setPlayerInternal(playerContainer: PlayerContainer) {
        this.playerContainer = playerContainer

        playerContainer.player?.addListener(videoListener)
        this.playerContainer?.addListener(listener)

        titleView.bindOrHide(title) { text = title }

        // A size given through setPlayerSize overrides the stream: the frame is pinned to it, and
        // videoListener is removed so later size changes do not reset the aspect ratio.
        if (videoHeight > 0 && videoWidth > 0) {
            videoFrame.updateLayoutParams {
                this.height = videoHeight
                this.width = videoWidth
            }
            videoFrame.layoutParams = videoFrame.layoutParams?.apply {
                this.height = videoHeight
                this.width = videoWidth
            }

            playerContainer.player.removeListener(videoListener)

        }

        // The texture goes into the frame first, then the controller is handed to the container,
        // and then the controller is bound to the same player.
        this.playerContainer?.setTextureParent(videoFrame)
        this.playerContainer?.setController(controller, adTappedListener)

        controller.setPlayer(this.playerContainer?.player)
        // The error state comes first; otherwise the controls stay hidden while playing and are
        // shown when paused or stopped.
        if (this.playerContainer?.errored == true) {
            showError()
        } else {
            if (this.playerContainer?.playing() == true) {
                showController(false)
            } else {
                showController(true)
            }
        }

        playerContainer.textureView.setOnClickListener {
            showController(true)
        }

        // Share visibility is set again here because setShareData may have changed after
        // onCreateView; the tap handler reads the field when it runs.
        if (shareData == null) {
            shareButton.visibility = View.GONE
        } else {
            shareButton.visibility = View.VISIBLE
            shareButton.setOnClickListener {
                share(shareData!!)
            }
        }

        configureCCButtons()

        exitButton.setOnClickListener { returnToStream() }
    }

    /**
     * The cast assumes the host activity implements PlayerActivity; TAG identifies this fragment
     * to it.
     */
    private fun returnToStream() {
        (activity as PlayerActivity).returnToStream(TAG)
    }

    /**
     * Only acts when canPrevious is set; the spinner gives loading feedback until the next state
     * change hides it.
     */
    private fun previous() {
        if (canPrevious) {
            (activity as PlayerActivity).previous()
            showSpinner()
        }
    }

    private fun next() {
        if (canNext) {
            (activity as PlayerActivity).next()
            showSpinner()
        }
    }

    /**
     * The button appears only when ccIndex is above 0, and a null container counts as -1. The
     * white icon is set when captions are already on, and each tap toggles captions and swaps the
     * icon between white and grey.
     */
    private fun configureCCButtons() {
        if (playerContainer?.ccOn == true) {
            ccButton.setImageResource(R.drawable.ic_closed_caption_white)
        }

        if ((playerContainer?.ccIndex ?: -1) > 0) {
            ccButton.visibility = View.VISIBLE
            ccButton.setOnClickListener {
                playerContainer?.toggleCC()

                if (playerContainer?.ccOn == true) {
                    ccButton.setImageResource(R.drawable.ic_closed_caption_white)
                } else {
                    ccButton.setImageResource(R.drawable.ic_closed_caption_grey)
                }
            }
        } else {
            ccButton.visibility = View.GONE
        }
    }

    /**
     * While an ad plays, the info groups, the pause/play frame and previous/next are hidden.
     * Buttons removed through removePrev or removeNext stay gone because hasPrevious and hasNext
     * gate them.
     */
    private fun configureControllerForAds(isPlayingAd: Boolean) {
        val visible = !isPlayingAd

        topInfoGroup?.run {
            if (visible) {
                this.visibility = View.VISIBLE
            } else {
                this.visibility = View.GONE
            }
        }

        bottomInfoGroup.run {
            if (visible) {
                this.visibility = View.VISIBLE
            } else {
                this.visibility = View.GONE
            }
        }

        if (hasPrevious) {
            previousButton.run {
                if (visible) {
                    this.visibility = View.VISIBLE
                } else {
                    this.visibility = View.GONE
                }
            }
        }

        if (hasNext) {
            nextButton.run {
                if (visible) {
                    this.visibility = View.VISIBLE
                } else {
                    this.visibility = View.GONE
                }
            }
        }

        pausePlayFrame.run {
            if (visible) {
                this.visibility = View.VISIBLE
            } else {
                this.visibility = View.GONE
            }
        }

        configureCCButtons()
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
     * Makes previous both shown and active, with the white icon.
     */
    fun enablePrev() {
        canPrevious = true
        hasPrevious = true
        previousButton.setImageDrawable(
            ContextCompat.getDrawable(
                requireContext(),
                R.drawable.ic_skip_previous_white
            )
        )
        previousButton.visibility = View.VISIBLE
    }

    /**
     * Shows previous with the grey icon, but with canPrevious false, previous() does nothing.
     */
    fun disablePrev() {
        canPrevious = false
        hasPrevious = true
        previousButton.setImageDrawable(
            ContextCompat.getDrawable(
                requireContext(),
                R.drawable.ic_skip_previous_grey
            )
        )
        previousButton.visibility = View.VISIBLE
    }

    /**
     * Hides previous and keeps configureControllerForAds from showing it again.
     */
    fun removePrev() {
        canPrevious = false
        hasPrevious = false
        previousButton.visibility = View.GONE
    }

    /**
     * Makes next both shown and active, so the end-of-video countdown can advance.
     */
    fun enableNext() {
        canNext = true
        hasNext = true
        nextButton.setImageDrawable(
            ContextCompat.getDrawable(
                requireContext(),
                R.drawable.ic_skip_next_white
            )
        )
        nextButton.visibility = View.VISIBLE
    }

    /**
     * Shows next in grey; with canNext false, the countdown shows the end-of-playlist text instead
     * of advancing.
     */
    fun disableNext() {
        canNext = false
        hasNext = true
        nextButton.setImageDrawable(
            ContextCompat.getDrawable(
                requireContext(),
                R.drawable.ic_skip_next_grey
            )
        )
        nextButton.visibility = View.VISIBLE
    }

    /**
     * Hides next; the countdown then clears its text instead of showing the end-of-playlist
     * message.
     */
    fun removeNext() {
        canNext = false
        hasNext = false
        nextButton.visibility = View.GONE
    }

    fun setPlayer(playerContainer: PlayerContainer) {
        if (this.playerContainer == null) {
            // No container yet: keep it; onCreateView attaches it to the video frame, or it is
            // attached here when the view already exists
            playerContainer.enableAudio()
            this.playerContainer = playerContainer
            if (view != null) {
                if (errorGroup.visibility == View.VISIBLE) {
                    hideError()
                }
                setPlayerInternal(playerContainer)
            }
        } else {
            // When replacing a container, the old one is fully unhooked first so that two
            // containers never drive the same views.
            removePlayerContainer()
            setPlayerInternal(playerContainer)
        }
    }

    /**
     * Only stores the values; setPlayerInternal applies them, so this must be called before the
     * container is attached.
     */
    fun setPlayerSize(height: Int, width: Int) {
        videoHeight = height
        videoWidth = width
    }

    /**
     * Read when a container is attached; bindOrHide hides the title view when the value is null.
     */
    fun setTitle(title: String?) {
        this.title = title
    }

    fun setShareData(data: Shareable.Share?) {
        shareData = data
    }

    /**
     * Builds the share intent through MlnUriIntents and starts it from the fragment's context, so
     * the fragment must be attached.
     */
    fun share(data: Shareable.Share) {
        val context = requireContext()
        val intent = MlnUriIntents.shareIntent(context, data)
        requireContext().startActivity(intent)
    }

    /**
     * Passing the same bits again does nothing. The old bits go back to their home parent before
     * the new ones are stored, and if the views are not built yet, onCreateView does the
     * reparenting.
     */
    fun setAdViewBits(bits: ExoUtils.AdViewBits) {
        if (bits != adViewBits) {
            adViewBits?.returnToHomeParent()
            adViewBits = bits
            if (this::adOverlayContainer.isInitialized && this::controller.isInitialized) {
                reparentAdOverlay(adOverlayContainer, controller)
            }
        }
    }

    /**
     * Sends the current bits back to their home parent and forgets them; a later onCreateView then
     * has nothing to reparent.
     */
    fun removeAdViewBits() {
        adViewBits?.returnToHomeParent()
        adViewBits = null
    }

    /**
     * Passes the video frame id, the container and the controller's child index in that container
     * as the new place for the overlay.
     */
    private fun reparentAdOverlay(container: ConstraintLayout, controller: PlayerControlView) {
        adViewBits?.setNewParent(R.id.video_frame, container, container.indexOfChild(controller))
    }


    /**
     * Hides the host's action bar and turns its ads off while the full-screen view exists;
     * onDestroyView reverses both.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        (activity as? AppCompatActivity)?.supportActionBar?.hide()
        (activity as? AdEnabledActivity)?.setAdsEnabled(false)

        // Portrait and landscape use separate layouts, so each configuration change rebuilds and
        // rebinds every view.
        val isLandscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

        val rootView = if (isLandscape) {
            inflater.inflate(R.layout.fragment_video_landscape, container, false)
        } else {
            inflater.inflate(R.layout.fragment_video_portrait, container, false)
        }

        // Each required view is looked up and cast; a missing id or wrong type throws
        // IllegalStateException naming the resource entry, so a mismatched layout fails when the
        // view is created.
        videoFrame = rootView.findViewById<View>(R.id.video_frame) as? AspectRatioFrameLayout
            ?: throw IllegalStateException(
                "Unable to find view with id ${rootView.resources.getResourceEntryName(
                    R.id.video_frame
                )} and type AspectRatioFrameLayout"
            )

        val loadingSpinner: ProgressBar = rootView.findViewById<View>(R.id.loading_spinner) as? ProgressBar
            ?: throw IllegalStateException(
                "Unable to find view with id ${rootView.resources.getResourceEntryName(
                    R.id.loading_spinner
                )} and type ProgressBar"
            )
        // Tints the spinner with the app theme's filter before it is stored.
        loadingSpinner.indeterminateDrawable.colorFilter = AppStateManager.appThemeTinter.tintFilter()
        spinner = loadingSpinner

        videoFrame.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT)

        errorGroup = rootView.findViewById<View>(R.id.error_group) as? Group
            ?: throw IllegalStateException(
                "Unable to find view with id ${rootView.resources.getResourceEntryName(
                    R.id.error_group
                )} and type Group"
            )
        errorSurface = rootView.findViewById<View>(R.id.error_gif_surface) as? GifImageView
            ?: throw IllegalStateException(
                "Unable to find view with id ${rootView.resources.getResourceEntryName(
                    R.id.error_gif_surface
                )} and type GifImageView"
            )


        titleView = rootView.findViewById<View>(R.id.title) as? TextView
            ?: throw IllegalStateException(
                "Unable to find view with id ${rootView.resources.getResourceEntryName(
                    R.id.title
                )} and type TextView"
            )

        subtitleView = rootView.findViewById<View>(R.id.subtitle_view) as? SubtitleView
            ?: throw IllegalStateException(
                "Unable to find view with id ${rootView.resources.getResourceEntryName(
                    R.id.subtitle_view
                )} and type SubtitleView"
            )
        subtitleView.setUserDefaultStyle()
        subtitleView.setUserDefaultTextSize()

        controller = rootView.findViewById<View>(R.id.controller) as? PlayerControlView
            ?: throw IllegalStateException(
                "Unable to find view with id ${rootView.resources.getResourceEntryName(
                    R.id.controller
                )} and type PlayerControlView"
            )
        topInfoGroup = controller.findViewById(R.id.top_info_group)
        bottomInfoGroup = controller.findViewById<View>(R.id.bottom_info_group) as? Group
            ?: throw IllegalStateException(
                "Unable to find view with id ${controller.resources.getResourceEntryName(
                    R.id.bottom_info_group
                )} and type Group"
            )

        val container: ConstraintLayout = rootView.findViewById<View>(R.id.constraint_container) as? ConstraintLayout
            ?: throw IllegalStateException(
                "Unable to find view with id ${rootView.resources.getResourceEntryName(
                    R.id.constraint_container
                )} and type ConstraintLayout"
            )
        // The ad overlay is reparented once the container and controller are known;
        // adOverlayContainer is assigned afterwards, which lets setAdViewBits check isInitialized
        // before reparenting.
        reparentAdOverlay(container, controller)
        adOverlayContainer = container

        countdownView = controller.findViewById<View>(R.id.next_countdown) as? TextView
            ?: throw IllegalStateException(
                "Unable to find view with id ${controller.resources.getResourceEntryName(
                    R.id.next_countdown
                )} and type TextView"
            )

        pausePlayFrame = controller.findViewById(R.id.pause_play_frame)

        playButton = controller.findViewById<View>(R.id.exo_play) as? ImageButton
            ?: throw IllegalStateException(
                "Unable to find view with id ${controller.resources.getResourceEntryName(
                    R.id.exo_play
                )} and type ImageButton"
            )
        // Play and pause act on the controller's player, which setPlayerInternal binds to the
        // container's player.
        playButton.setOnClickListener {
            controller.player?.play()
        }

        pauseButton = controller.findViewById<View>(R.id.exo_pause) as? ImageButton
            ?: throw IllegalStateException(
                "Unable to find view with id ${controller.resources.getResourceEntryName(
                    R.id.exo_pause
                )} and type ImageButton"
            )
        pauseButton.setOnClickListener {
            controller.player?.pause()
        }

        playAgainButton = controller.findViewById<View>(R.id.play_again) as? ImageButton
            ?: throw IllegalStateException(
                "Unable to find view with id ${controller.resources.getResourceEntryName(
                    R.id.play_again
                )} and type ImageButton"
            )
        // Seeks back to the start and hides play-again directly. Once the player leaves
        // STATE_ENDED, the listener sets count to -1 and a pending countdown stops.
        playAgainButton.setOnClickListener {
            playerContainer?.player?.seekTo(0)
            hidePlayAgain()
        }

        durationView = controller.findViewById<View>(R.id.duration) as? TextView
            ?: throw IllegalStateException(
                "Unable to find view with id ${controller.resources.getResourceEntryName(
                    R.id.duration
                )} and type TextView"
            )

        ccButton = controller.findViewById<View>(R.id.closed_caption) as? ImageButton
            ?: throw IllegalStateException(
                "Unable to find view with id ${controller.resources.getResourceEntryName(
                    R.id.closed_caption
                )} and type ImageButton"
            )

        previousButton = controller.findViewById<View>(R.id.previous) as? ImageButton
            ?: throw IllegalStateException(
                "Unable to find view with id ${controller.resources.getResourceEntryName(
                    R.id.previous
                )} and type ImageButton"
            )
        previousButton.setOnClickListener {
            previous()
        }

        nextButton = controller.findViewById<View>(R.id.next) as? ImageButton
            ?: throw IllegalStateException(
                "Unable to find view with id ${controller.resources.getResourceEntryName(R.id.next)} and type ImageButton"
            )
        nextButton.setOnClickListener {
            next()
        }

        shareButton = rootView.findViewById<View>(R.id.share) as? ImageButton
            ?: throw IllegalStateException(
                "Unable to find view with id ${rootView.resources.getResourceEntryName(R.id.share)} and type ImageButton"
            )

        // Only hides the button here; setPlayerInternal sets the final visibility and click
        // handler.
        if (shareData == null) {
            shareButton.visibility = View.GONE
        }


        exitButton = rootView.findViewById<View>(R.id.exit_fullscreen) as? ImageButton
            ?: throw IllegalStateException(
                "Unable to find view with id ${rootView.resources.getResourceEntryName(R.id.exit_fullscreen)} and type ImageButton"
            )


        // With no container yet, the error overlay stays up until setPlayer attaches one.
        playerContainer?.run {
            setPlayerInternal(this)
        } ?: kotlin.run {
            showError()
        }

        return rootView
    }

    /**
     * removePlayerContainer sets playerContainer to null, so a recreated view starts in the error
     * state until setPlayer is called again.
     */
    override fun onDestroyView() {

        (activity as AppCompatActivity).supportActionBar?.show()
        (activity as? AdEnabledActivity)?.setAdsEnabled(true)

        removePlayerContainer()
        controller.setPlayer(null)
        subtitleView.setCues(null)

        if (errorGroup.visibility == View.VISIBLE) {
            hideError()
        }

        ccButton.setOnClickListener(null)
        exitButton.setOnClickListener(null)
        shareButton.setOnClickListener(null)

        super.onDestroyView()
    }

    /**
     * With canNext false, a countdown tick posted before detach stops at the activity check in
     * nextCountdown instead of calling next.
     */
    override fun onDetach() {
        canNext = false
        super.onDetach()
    }

}
