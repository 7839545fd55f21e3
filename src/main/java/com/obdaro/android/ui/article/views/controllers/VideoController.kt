/*
 * Drives an inline video card: bind shows the article's still image, picks a playable video entry
 * and builds a video ad mediator, and setPlayerContainer attaches a shared PlayerContainer's
 * texture, controller and listeners to this card's views. Playback runs playMedia →
 * getMediaSourceWithAds (asks for a VAST pre-roll) → getMediaSource (resolves the media type and
 * builds a MediaSourceObject, with an ad builder when a VAST URI came back) → playMediaInternal,
 * which prepares the player. Player and ad listeners then switch the spinner, controller, shutter,
 * ad overlay and error views as state changes. bind must run before any playback request because
 * videoAdMediator is only assigned there. unbind detaches the container and cancels pending
 * requests, so late callbacks find no source to build.
 */
package com.obdaro.android.ui.article.views.controllers

import android.content.Context
import android.content.res.Resources
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.net.Uri
import android.text.format.DateUtils
import android.view.View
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
import androidx.media3.common.util.Util
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ads.AdsMediaSource
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerControlView
import androidx.media3.ui.SubtitleView
import com.obdaro.ads.config.constants.ContextId
import com.obdaro.android.data.ads.mediation.AdMediator
import com.obdaro.android.data.ads.mediation.AdResponse
import com.obdaro.android.data.ads.mediation.AdTargeting
import com.obdaro.android.domain.video.VideoFilter
import com.obdaro.android.mln.R
import com.obdaro.android.mln.session.comscore.ComscoreEventRecorder
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.application.ModuleManager
import com.obdaro.android.ui.article.views.activities.ArticleStreamActivity
import com.obdaro.android.ui.video.DefaultVideoAdsListener
import com.obdaro.android.ui.video.ExoUtils
import com.obdaro.android.ui.video.interfaces.Playable
import com.obdaro.android.ui.video.view.PlayerContainer
import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.Subcategory
import com.obdaro.mlndata.content.impl.MediaEntry
import com.obdaro.mlndata.content.impl.MediaItem
import com.obdaro.mlndata.content.impl.Shareable
import com.obdaro.mlndata.content.util.Articles
import com.squareup.picasso.Picasso
import pl.droidsonroids.gif.GifImageView
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import timber.log.Timber
import java.io.IOException
import java.util.Formatter
import java.util.Locale

class VideoController(nativeView: View) : NativeController(nativeView), Playable {

    /**
     * Each view lookup throws IllegalStateException, with the message built by unableToFind, when
     * its id is absent, so a layout missing any of these ids fails while the controller is being
     * constructed.
     */
    private val constraintLayout: ConstraintLayout = nativeView.findViewById(R.id.constraint_layout)
            ?: throw IllegalStateException(nativeView.unableToFind(R.id.constraint_layout, ConstraintLayout::class.java))

    private val videoFrame: AspectRatioFrameLayout = nativeView.findViewById(R.id.video_frame)
            ?: throw IllegalStateException(nativeView.unableToFind(R.id.video_frame, AspectRatioFrameLayout::class.java))

    private val subtitleView: SubtitleView = videoFrame.findViewById(R.id.subtitle_view)
            ?: throw IllegalStateException(videoFrame.unableToFind(R.id.subtitle_view, SubtitleView::class.java))

    private val shutter: View = videoFrame.findViewById(R.id.shutter)
            ?: throw IllegalStateException(videoFrame.unableToFind(R.id.shutter, View::class.java))

    private val errorGroup: Group = nativeView.findViewById(R.id.error_group)
            ?: throw IllegalStateException(nativeView.unableToFind(R.id.error_group, Group::class.java))

    private val errorGifView: GifImageView = nativeView.findViewById(R.id.error_gif_surface)
            ?: throw IllegalStateException(nativeView.unableToFind(R.id.error_gif_surface, GifImageView::class.java))

    private val errorFace: TextView = nativeView.findViewById(R.id.error_sad_face)
            ?: throw IllegalStateException(nativeView.unableToFind(R.id.error_sad_face, TextView::class.java))

    private val errorMessage: TextView = nativeView.findViewById(R.id.error_message)
            ?: throw IllegalStateException(nativeView.unableToFind(R.id.error_message, TextView::class.java))

    private val controllerView: PlayerControlView = nativeView.findViewById(R.id.controller)
            ?: throw IllegalStateException(nativeView.unableToFind(R.id.controller, PlayerControlView::class.java))

    private val topInfoGroup: Group = controllerView.findViewById(R.id.top_info_group)
            ?: throw IllegalStateException(controllerView.unableToFind(R.id.top_info_group, Group::class.java))

    private val bottomInfoGroup: Group = controllerView.findViewById(R.id.bottom_info_group)
            ?: throw IllegalStateException(controllerView.unableToFind(R.id.bottom_info_group, Group::class.java))

    /**
     * Share, next and previous controls in the controller layout are hidden as soon as they are
     * looked up.
     */
    private val shareButton: ImageButton = (controllerView.findViewById<ImageButton>(net.nativo.sdk.R.id.share)
            ?: throw IllegalStateException(controllerView.unableToFind(net.nativo.sdk.R.id.share, ImageButton::class.java)))
            .apply { visibility = View.GONE }

    private val durationView: TextView = controllerView.findViewById(R.id.duration)
            ?: throw IllegalStateException(controllerView.unableToFind(R.id.duration, TextView::class.java))

    private val ccButton: ImageButton = controllerView.findViewById(R.id.closed_caption)
            ?: throw IllegalStateException(controllerView.unableToFind(R.id.closed_caption, ImageButton::class.java))

    /**
     * The exit-fullscreen control is given the fullscreen icon; its click handler is set in
     * setPlayerContainer and cleared in removePlayer.
     */
    private val fullscreenButton: ImageButton = (controllerView.findViewById<ImageButton>(net.nativo.sdk.R.id.exit_fullscreen)
            ?: throw IllegalStateException(controllerView.unableToFind(net.nativo.sdk.R.id.exit_fullscreen, ImageButton::class.java)))
            .apply { setImageResource(R.drawable.ic_fullscreen) }

    private val nextButton: ImageButton = (controllerView.findViewById<ImageButton>(R.id.next)
            ?: throw IllegalStateException(controllerView.unableToFind(R.id.next, ImageButton::class.java)))
            .apply { visibility = View.GONE }

    private val prevButton: ImageButton = (controllerView.findViewById<ImageButton>(R.id.previous)
            ?: throw IllegalStateException(controllerView.unableToFind(R.id.previous, ImageButton::class.java)))
            .apply { visibility = View.GONE }

    /**
     * Clicks go through whichever container is attached at click time; with no container the click
     * does nothing.
     */
    private val playButton: ImageView = (controllerView.findViewById<ImageView>(R.id.exo_play)
            ?: throw IllegalStateException(controllerView.unableToFind(R.id.exo_play, ImageView::class.java)))
            .apply {
                setOnClickListener {
                    playerContainer?.player?.play()
                }
            }

    /**
     * Starts visible, and showController and the state listener then swap it with the play button.
     */
    private val pauseButton: ImageView = (controllerView.findViewById<ImageView>(R.id.exo_pause)
            ?: throw IllegalStateException(controllerView.unableToFind(R.id.exo_pause, ImageView::class.java)))
            .apply {
                visibility = View.VISIBLE
                setOnClickListener {
                    playerContainer?.player?.pause()
                }
            }

    /**
     * The spinner's indeterminate drawable is tinted with the app theme colour.
     */
    private val videoSpinner: ProgressBar = (nativeView.findViewById<ProgressBar>(R.id.video_spinner)
            ?: throw IllegalStateException(nativeView.unableToFind(R.id.video_spinner, ProgressBar::class.java)))
            .apply { indeterminateDrawable.setColorFilter(PorterDuffColorFilter(AppStateManager.getAppThemeTinter().color, PorterDuff.Mode.SRC_IN)) }

    private val stillGroup: Group = nativeView.findViewById(R.id.still_group)
            ?: throw IllegalStateException(nativeView.unableToFind(R.id.still_group, Group::class.java))

    private val stillView: ImageView = nativeView.findViewById(R.id.still_image)
            ?: throw IllegalStateException(nativeView.unableToFind(R.id.still_image, ImageView::class.java))

    private val stillIcon: ImageView = nativeView.findViewById(R.id.still_play_icon)
            ?: throw IllegalStateException(nativeView.unableToFind(R.id.still_play_icon, ImageView::class.java))

    /**
     * Packs the ad overlay frame with its child index inside constraintLayout and the video frame
     * id, and hands the result to ExoUtils.AdBuilder when a pre-roll is played.
     */
    val adViewBits: ExoUtils.AdViewBits = nativeView.findViewById<FrameLayout>(R.id.ad_overlay)
            ?.let {
                val adIndex: Int = constraintLayout.indexOfChild(
                        constraintLayout
                                .findViewById(R.id.ad_overlay)
                                ?: throw IllegalStateException(constraintLayout.unableToFind(R.id.ad_overlay, View::class.java))
                )
                ExoUtils.AdViewBits(it, R.id.ad_overlay, constraintLayout, R.id.video_frame, adIndex, constraintLayout)
            } ?: throw IllegalStateException(nativeView.unableToFind(R.id.ad_overlay, FrameLayout::class.java))

    /**
     * Tracks the last value applied by setActive so repeated calls with the same value do nothing.
     */
    private var isActive: Boolean = false
    private var mediaEntry: MediaEntry? = null
    private var mediaSourceUrl: String? = null
    private var mediaTypeSubscription: Subscription? = null
    private var subcategory: Subcategory? = null
    private var article: Article? = null
    /**
     * Assigned only in bind; requesting an ad before bind throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var videoAdMediator: AdMediator<AdResponse.Video>
    private var adSubscription: Subscription? = null
    private var vastUri: Uri? = null
    private var mediaSource: MediaSource? = null
    /**
     * Holds the built media source and, when one was requested, its ad source; playMediaInternal
     * and the ad load fallback both read it.
     */
    private var mediaSourceObject: ExoUtils.MediaSourceObject? = null
    private var playerContainer: PlayerContainer? = null
    private var comscoreListener: ComscoreEventRecorder.ComscoreEventListener? = null


    /**
     * Derives the ad size from the screen width: for a 1080 px wide screen the height is 7 * 1080
     * / 11 = 687 after integer division. The still URL is the first image of the article, or a
     * default string resource when it has none.
     */
    override fun bind(article: Article, subcategory: Subcategory) {
        super.bind(article, subcategory)
        this.article = article
        this.subcategory = subcategory
        configureTitle(titleView, article.title)

        val adTargeting: AdTargeting = AdTargeting
                .fromSubcategory(subcategory, AppStateManager.getDetectedLocation())
        val screenWidth: Int = Resources.getSystem().displayMetrics.widthPixels
        val screenHeight: Int = 7 * screenWidth / 11
        videoAdMediator = ModuleManager.adModule.manager.createVideoMediator(ContextId.MEDIA,
                adTargeting.copy(
                        size = AdTargeting.Size(screenWidth, screenHeight)
                ))
        val ctx: Context = nativeView.context
        // Only the first image entry is used; a null url on it also falls back to the default
        // still.
        val stillUrl: String = article.getMedia(MediaItem.MediaType.IMAGE).asSequence().firstOrNull()?.entry?.url ?: ctx.getString(R.string.default_video_still)
        mediaEntry = VideoFilter.getMostCompatibleVideoEntry(article)
        mediaSourceUrl = mediaEntry?.url
        Picasso.get()
                .load(stillUrl)
                .placeholder(ContextCompat.getDrawable(ctx, R.drawable.image_placeholder)!!)
                .into(stillView)
    }

    /**
     * Going inactive drops audio focus and pauses, which brings the still back. Going active
     * re-requests the source only when the attached container is already playing. The early return
     * makes repeat calls free.
     */
    override fun setActive(shouldBeActive: Boolean) {
        super.setActive(shouldBeActive)
        // Compared before isActive is updated, so the flag always holds the previous state at this
        // point.
        if (shouldBeActive == isActive) return
        if (!shouldBeActive) {
            playerContainer?.releaseAudio()
            pauseMedia()
        } else if (playerContainer?.playing() == true) {
            getMediaSourceWithAds(true)
        }
        isActive = shouldBeActive
    }

    /**
     * removePlayer runs first, while playerContainer is still set, so the container can be stopped
     * and unhooked; the subscriptions are then cancelled so a late ad or media-type callback
     * cannot build a source for a card that is no longer bound.
     */
    override fun unbind() {
        super.unbind()
        removePlayer()
        adSubscription?.unsubscribe()
        adSubscription = null
        mediaSource = null
        mediaEntry = null
        mediaTypeSubscription?.unsubscribe()
        mediaTypeSubscription = null
        mediaSourceObject?.release()
        mediaSourceObject = null
        mediaSourceUrl = null
        vastUri = null
    }

    override fun setCardMode(shouldBeCard: Boolean, footerListener: View.OnClickListener) {
        // Does nothing when the requested mode is already applied.
        if (shouldBeCard == isCardMode()) return
        if (shouldBeCard) {
            cardModePaddingView.visibility = View.VISIBLE
            stillView.setOnClickListener(footerListener)
            nativeView.setOnClickListener(footerListener)
        } else {
            cardModePaddingView.visibility = View.GONE
            nativeView.setOnClickListener(null)
        }
        setCardMode(shouldBeCard)
    }

    override fun setPlayerContainer(playerContainer: PlayerContainer, autoPlay: Boolean, withAudio: Boolean) {
        // When the same container is handed back, only the still's click is rewired here, and it
        // is overwritten again below; a different container is stored instead, after the previous
        // one is unhooked from this controller.
        if (this.playerContainer == playerContainer) stillView.setOnClickListener {
            resumeMedia(playerContainer)
        } else {
            // Unhooks every listener this controller added to the previous container, so its
            // events no longer drive this card's views.
            this.playerContainer?.apply {
                player.removeListener(videoListener)
                comscoreListener?.also { removeListener(it) }
                removeListener(playerEventListener)
                textureView.setOnClickListener(null)
                setController(null, null)
            }
            this.playerContainer = playerContainer
        }
        // Hooks the container to this card: its texture moves into videoFrame, and a Comscore
        // listener is added only when bind found a video entry.
        playerContainer.apply {
            viewHolderAttached()
            setTextureParent(videoFrame)
            addListener(playerEventListener)
            mediaEntry?.let {
                comscoreListener = ComscoreEventRecorder.ComscoreEventListener(textureView.context, player, ComscoreEventRecorder.ComscoreVideoData.fromMediaEntry(it))
                        .also { listener -> addListener(listener) }
            }
            setController(controllerView, adTappedListener)
            textureView.setOnClickListener(controllerListener)
            enableAudio()
        }
        fullscreenButton.setOnClickListener {
            launchFullscreen()
        }
        // The controller view is pointed at the new player, and the player's current cues are
        // copied in so captions already on screen show at once.
        controllerView.player = playerContainer.player
        playerContainer.player.addListener(videoListener)
        subtitleView.setCues(playerContainer.player.currentCues.cues)
        // Tapping the still hides it and starts playback, replacing whatever click handler was set
        // above.
        stillView.setOnClickListener {
            showStill(false)
            playMedia()
        }
        if (autoPlay) playMedia()
    }

    /**
     * When the player is already set to play, only the overlays are hidden and no new source is
     * requested. Otherwise a view event is recorded when both a subcategory and a video URL exist,
     * using the URL as the title when the article has none.
     */
    override fun playMedia() {
        if (playerContainer?.player?.playWhenReady == true) {
            showController(false)
            showStill(false)
            return
        }
        val sourceUrl: String? = mediaEntry?.url
        subcategory?.let { sub ->
            if (sourceUrl != null) {
                recordMediaViewEvent(sub.parent, sub, article?.title ?: sourceUrl, sourceUrl, MediaItem.MediaType.VIDEO)
            }
        }
        showController(false)
        getMediaSourceWithAds(true)
    }

    /**
     * With no built source nothing has loaded yet, so the controller is just hidden. A different
     * container goes through full setup. The same container gets its texture, controller and cues
     * reattached, and the controller is shown only when playback is paused.
     */
    override fun resumeMedia(playerContainer: PlayerContainer, autoPlay: Boolean) {
        if (mediaSourceObject == null) {
            showController(false)
            return
        }
        if (this.playerContainer != playerContainer) {
            setPlayerContainer(playerContainer, autoPlay, true)
            return
        }
        this.playerContainer = playerContainer
        playerContainer.setController(controllerView, adTappedListener)
        playerContainer.apply {
            setTextureParent(videoFrame)
            textureView.setOnClickListener(controllerListener)
        }
        subtitleView.setCues(playerContainer.player.currentCues.cues)
        configureCCButton()
        if (!playerContainer.player.playWhenReady) showController(true)
        else {
            showController(false)
            showStill(false)
        }
    }

    /**
     * Only clears playWhenReady; the player keeps its prepared source and position, and the still
     * covers the video frame.
     */
    override fun pauseMedia() {
        playerContainer?.player?.playWhenReady = false
        showStill(true)
    }

    /**
     * Stops and detaches the player, resets its position to 0 and unhooks the listeners, then puts
     * the card back in its poster state: shutter and still shown, error and controller hidden.
     */
    override fun removePlayer() {
        playerContainer?.apply {
            player.stop()
            player.removeListener(videoListener)
            player.clearVideoSurface()
            subtitleView.setCues(null)
            setErrored(false)
            viewHolderDetached()
            comscoreListener?.also { removeListener(it) }
            removeListener(playerEventListener)
            currentPosition = 0
            setController(null, null)
        }
        fullscreenButton.setOnClickListener(null)
        ccButton.setOnClickListener(null)
        controllerView.player = null
        stillView.setOnClickListener(null)
        playerContainer = null
        showError(false)
        showController(false)
        showShutter(true)
        showStill(true)
    }

    /**
     * Uses the still's measured size, which is 0 before the first layout pass.
     */
    fun getVideoHeight(): Int {
        return stillView.height
    }

    fun getVideoWidth(): Int {
        return stillView.width
    }

    fun getTitle(): String? = article?.title

    fun getShareData(): Shareable.Share? = article?.let { Articles.getShareData(it) }

    /**
     * Acts only when the card sits in an ArticleStreamActivity; in any other context the tap does
     * nothing.
     */
    private fun launchFullscreen() {
        (nativeView.context as? ArticleStreamActivity)?.launchFullscreen(false)
    }

    /**
     * A single Runnable instance, so removeCallbacks in updateDuration can cancel the pending
     * refresh before a new one is posted.
     */
    private val updateDurationAction = Runnable { updateDuration() }
    /**
     * Reschedules itself only while the controller is visible. While playing it refreshes just
     * after the next whole second: at position 3450 ms the delay is 1000 - 450 = 550 ms, and at
     * 3850 ms the delay would be 150, which is under 200, so 1150 is used instead. When paused or
     * not ready it refreshes every second.
     */
    private fun updateDuration() {
        durationView.removeCallbacks(updateDurationAction)
        playerContainer?.player?.apply {
            if (controllerView.visibility == View.VISIBLE) {
                val pos = currentPosition
                var delayMs = DateUtils.SECOND_IN_MILLIS
                if (playWhenReady && playbackState == Player.STATE_READY) {
                    // schedule the next refresh just after the next whole second of playback
                    delayMs = DateUtils.SECOND_IN_MILLIS - (pos % DateUtils.SECOND_IN_MILLIS)
                    // Keeps gaps very close to a second boundary from causing a refresh that lands
                    // almost at once.
                    if (delayMs < 200) {
                        delayMs += DateUtils.SECOND_IN_MILLIS
                    }
                }
                durationView.text = remainingTime(this, pos)
                durationView.postDelayed(updateDurationAction, delayMs)
            }
        }
    }

    /**
     * One builder and formatter are reused for every refresh instead of being allocated each
     * second.
     */
    private val formatBuilder = StringBuilder()
    private val formatter = Formatter(formatBuilder, Locale.getDefault())
    /**
     * Shows the time left rather than the time played: duration 90000 ms at position 30000 ms
     * gives 60000 ms, formatted as 1:00.
     */
    private fun remainingTime(player: ExoPlayer, currentPosition: Long): String {
        val duration = player.duration - currentPosition
        return Util.getStringForTime(formatBuilder, formatter, duration)
    }

    /**
     * A missing container counts as index -1, so the CC button is hidden. When captions exist, the
     * icon follows the container's ccOn flag after each toggle.
     */
    private fun configureCCButton() {
        if (playerContainer?.ccIndex ?: -1 >= 0) {
            showCC(true)
            if (playerContainer?.ccOn == true) enableCC(true)
            ccButton.setOnClickListener {
                playerContainer?.toggleCC()
                if (playerContainer?.ccOn == true) enableCC(true)
                else enableCC(false)
            }
        } else {
            showCC(false)
        }
    }

    private fun enableCC(shouldEnable: Boolean) {
        val ccResId = if (shouldEnable) R.drawable.ic_closed_caption_white else R.drawable.ic_closed_caption_grey
        ccButton.setImageResource(ccResId)
    }

    private fun setViewVisible(view: View, shouldShow: Boolean) {
        view.visibility = if (shouldShow) View.VISIBLE else View.GONE
    }

    private fun showCC(shouldShow: Boolean) {
        setViewVisible(ccButton, shouldShow)
    }

    /**
     * The group and its member views are set together so the still and its play icon always share
     * one visibility.
     */
    private fun showStill(shouldShow: Boolean) {
        setViewVisible(stillGroup, shouldShow)
        setViewVisible(stillView, shouldShow)
        setViewVisible(stillIcon, shouldShow)
    }

    /**
     * Hiding always takes effect, but showing is skipped while the player buffers. Info rows are
     * hidden during ads. The play or pause control is picked from the container's playing state,
     * and the duration timer starts only when the controller goes from hidden to shown, because
     * updateDuration keeps rescheduling itself after that.
     */
    fun showController(shouldShow: Boolean) {
        if (!shouldShow) {
            controllerView.hide()
            return
        } else if (playerContainer?.player?.playbackState == Player.STATE_BUFFERING) return
        val initiallyShown = controllerView.isShown
        playerContainer?.player?.apply {
            val visibility: Int = if (isPlayingAd) View.GONE else View.VISIBLE
            topInfoGroup.visibility = visibility
            bottomInfoGroup.visibility = visibility
            configureCCButton()
        }
        if (playerContainer?.playing() == true) {
            pauseButton.apply {
                visibility = View.VISIBLE
                requestLayout()
            }
            playButton.visibility = View.GONE
        } else {
            playButton.apply {
                visibility = View.VISIBLE
                requestLayout()
            }
            pauseButton.visibility = View.GONE
        }
        controllerView.show()
        if (initiallyShown) return
        updateDuration()
    }

    /**
     * Showing the error cancels pending ad and media-type requests so they cannot start playback
     * behind the error views, and hides the still, controller and spinner.
     */
    private fun showError(shouldShow: Boolean) {
        if (shouldShow) {
            adSubscription?.unsubscribe()
            mediaTypeSubscription?.unsubscribe()
            errorGifView.setImageResource(R.drawable.video_error_bg)
            showStill(false)
            showController(false)
            showVideoSpinner(false)
        } else errorGifView.setOnClickListener(null)
        setViewVisible(errorGroup, shouldShow)
        setViewVisible(errorGifView, shouldShow)
        setViewVisible(errorFace, shouldShow)
        setViewVisible(errorMessage, shouldShow)
    }

    private fun showVideoSpinner(shouldShow: Boolean) {
        setViewVisible(videoSpinner, shouldShow)
    }

    private fun showShutter(shouldShow: Boolean) {
        setViewVisible(shutter, shouldShow)
    }

    /**
     * When no source was built (no URL, or type resolution failed before any source existed) the
     * card shows the error views. Otherwise the source object is given the player before prepare,
     * the CC icon follows the container's ccOn flag, with stale cues cleared when it is off, and
     * playback starts.
     */
    private fun playMediaInternal() {
        val source: MediaSource? = mediaSourceObject?.mediaSource
        if (source == null) {
            showStill(false)
            showError(true)
            showVideoSpinner(false)
            return
        }
        mediaSourceObject?.setPlayer(playerContainer?.player)
        playerContainer?.player?.apply {
            prepare(source)
        }
        if (playerContainer?.ccOn == true) enableCC(true)
        else {
            subtitleView.setCues(null)
            enableCC(false)
        }
        playerContainer?.apply { player.playWhenReady = true }
        showStill(false)
    }

    /**
     * Any earlier type resolution is cancelled first so only the latest callback builds
     * mediaSourceObject. An ad builder is made only when a VAST URI exists. On failure, or with no
     * URL, playMediaInternal still runs and falls into its error path when no source object
     * exists.
     */
    private fun getMediaSource(shouldPlay: Boolean, vastUri: Uri?) {
        mediaTypeSubscription?.unsubscribe()
        mediaSourceUrl?.also { url ->
            val adBuilder: ExoUtils.AdBuilder? = vastUri?.let {
                ExoUtils.AdBuilder(
                        vastUri,
                        adViewBits,
                        playerContainer?.adEventListener,
                        adsListener
                )
            }
            mediaTypeSubscription = ExoUtils.resolveMediaType(url).subscribe({ mediaType: Int ->
                mediaSourceObject = ExoUtils.getMediaSourceObject(nativeView.context, url, mediaType, null, adBuilder)
                if (shouldPlay) playMediaInternal()
            }, { error: Throwable ->
                Timber.w(error, "Unable to get video for: " + url)
                if (shouldPlay) playMediaInternal()
            })
        } ?: run { if (shouldPlay) playMediaInternal() }
    }

    /**
     * An existing source that already carries an ad source is reused, so reactivating a card does
     * not request a second pre-roll. Otherwise the ad is requested and handled on the main thread,
     * and both success and failure continue to getMediaSource, the failure without a VAST URI.
     */
    private fun getMediaSourceWithAds(shouldPlay: Boolean) {
        if (mediaSourceObject?.hasAdSource() == true) {
            Timber.w("Controller for ${article?.title} has a mediaSourceObject. Not requesting again.")
            if (shouldPlay) playMediaInternal()
            return
        }
        Timber.d("requesting vast preroll for ${article?.title}")
        val ctx: Context = nativeView.context
        adSubscription?.unsubscribe()
        adSubscription = videoAdMediator.request(ctx)
                .toSingle()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    Timber.d("Obtained pre-roll response")
                    vastUri = it.vastTagUri
                    getMediaSource(shouldPlay, vastUri)
                }, {
                    Timber.w(it, "Unable to get vast ad for video")
                    getMediaSource(shouldPlay, null)
                })
    }

    /**
     * Drives the card's views from player events for whichever container is attached.
     */
    private val playerEventListener = object : Player.Listener {
        // The ad overlay is visible only while the player reports it is playing an ad.
        override fun onTracksChanged(tracks: Tracks) {
            super.onTracksChanged(tracks)
            if (playerContainer?.player?.isPlayingAd == true) adViewBits.setOverlayVisibility(View.VISIBLE)
            else adViewBits.setOverlayVisibility(View.GONE)
        }

        // The error views are shown first, then the error is logged with a label picked from its
        // error code.
        override fun onPlayerError(error: PlaybackException) {
            showError(true)
            when (error.errorCode) {
                PlaybackException.ERROR_CODE_UNSPECIFIED -> Timber.e("TYPE_UNEXPECTED: ${error.message}")
                PlaybackException.ERROR_CODE_REMOTE_ERROR -> Timber.e("TYPE_REMOTE: ${error.message}")
                PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE -> Timber.e("TYPE_OUT_OF_MEMORY: ${error.message}")
                PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED -> Timber.e("TYPE_RENDERER: ${error.message}")
                PlaybackException.ERROR_CODE_DECODING_FAILED -> Timber.e("TYPE_SOURCE: ${error.message}")
                else -> Timber.e("UNKNOWN ERROR: ${error.message}")
            }
        }

        // The spinner shows only while buffering and never over the error views. While playing,
        // the controller hides itself after 4000 ms; when paused, ended or idle the timeout is 0,
        // which keeps it on screen.
        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            showVideoSpinner(playbackState == Player.STATE_BUFFERING && errorGroup.visibility != View.VISIBLE)
            if (playWhenReady) {
                playButton.visibility = View.GONE
                pauseButton.visibility = View.VISIBLE
                controllerView.showTimeoutMs = 4000
            } else {
                pauseButton.visibility = View.GONE
                playButton.visibility = View.VISIBLE
                controllerView.showTimeoutMs = 0
                showController(true)
            }
            if (playbackState == Player.STATE_ENDED) {
                showController(true)
            }
            if (playbackState == Player.STATE_IDLE || playbackState == Player.STATE_ENDED) {
                controllerView.showTimeoutMs = 0
            }
        }
    }

    /**
     * Added straight to the player, and removed in removePlayer and in setPlayerContainer when the
     * container changes.
     */
    private val videoListener = object : Player.Listener {
        // The shutter stays up until real video frames arrive, so the frame never flashes empty.
        override fun onRenderedFirstFrame() {
            showController(false)
            showShutter(false)
        }
    }

    /**
     * Tapping the video shows the controller only when a player exists and is not playing an ad;
     * with no player the isPlayingAd check is not false, so nothing is shown.
     */
    private val controllerListener = View.OnClickListener {
        configureCCButton()
        if (playerContainer?.player?.isPlayingAd == false) showController(true)
    }

    /**
     * Tapping an ad brings up the controller, and skipping an ad hides it.
     */
    private val adTappedListener = object : PlayerContainer.OnAdTappedListener {
        override fun onAdTapped() {
            showController(true)
        }

        override fun onAdSkipped() = showController(false)
    }

    /**
     * When an ads load fails, the content source is prepared on its own, so the video plays
     * without the pre-roll rather than stopping; other load errors are ignored here.
     */
    private val adsListener = object : DefaultVideoAdsListener {
        override fun onLoadError(windowIndex: Int,
                                 mediaPeriodId: MediaSource.MediaPeriodId?,
                                 loadEventInfo: LoadEventInfo,
                                 mediaLoadData: MediaLoadData,
                                 error: IOException,
                                 wasCanceled: Boolean) {
            if (error is AdsMediaSource.AdLoadException) {
                Timber.w("Ad Load Error: ${error.message}")
                mediaSourceObject?.setPlayer(playerContainer?.player)
                mediaSourceObject?.let { playerContainer?.player?.prepare(it.contentSource!!) }
            }
        }
    }
}
