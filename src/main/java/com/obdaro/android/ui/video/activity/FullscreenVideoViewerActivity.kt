/*
 * Runs fullscreen playback of the videos in one subcategory, chosen by the URI the activity was
 * launched with. onCreate resolves that subcategory, sets up the fullscreen manager, player view
 * and presenter, then starts an Rx content load whose filtered, sorted articles go to the
 * presenter. The presenter calls back through the View methods, mainly loadVideo, which builds a
 * fresh player, may ask the ad mediator for a VAST tag, and prepares a media source once its type
 * is resolved. The mediator is a lateinit set in onStart, so loading with ads depends on onStart
 * having run. Subscriptions, the media source object and the Comscore listener are fields that
 * each load replaces and onDestroy releases.
 */
package com.obdaro.android.ui.video.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.source.MediaSourceEventListener
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import com.obdaro.ads.config.constants.ContextId
import com.obdaro.android.data.ads.mediation.AdMediator
import com.obdaro.android.data.ads.mediation.AdResponse
import com.obdaro.android.data.ads.mediation.AdTargeting
import com.obdaro.android.domain.analytics.CustomEventDataMapper
import com.obdaro.android.domain.analytics.TrackEventUseCase
import com.obdaro.android.domain.audio.AudioFocusDispatcher
import com.obdaro.android.mln.R
import com.obdaro.android.mln.application.CrossSubscribableActivity
import com.obdaro.android.mln.session.MLNSession
import com.obdaro.android.mln.session.comscore.ComscoreEventRecorder
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.application.ModuleManager
import com.obdaro.android.ui.navigation.MlnUriIntents
import com.obdaro.android.ui.utils.articles.FeedPathProviders
import com.obdaro.android.ui.utils.fullscreen.FullscreenManager
import com.obdaro.android.ui.video.ExoUtils
import com.obdaro.android.ui.video.fragment.FullscreenVideoViewerPresenter
import com.obdaro.android.ui.video.fragment.FullscreenVideoViewerPresenter.Video
import com.obdaro.android.ui.video.view.VideoPlayerView
import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.ContentRetriever
import com.obdaro.mlndata.content.Subcategory
import com.obdaro.mlndata.content.impl.MediaItem
import com.obdaro.mlndata.content.impl.Shareable
import com.obdaro.android.mln.content.navigation.ResolvableMlnUri
import com.obdaro.android.mln.content.navigation.ResolvableMlnUris
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.ixrotor.android.mln.content.articleFilter
import com.ixrotor.android.mln.kotlin.extensions.findDrawable
import org.threeten.bp.ZonedDateTime
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import timber.log.Timber

/**
 * Acts as the presenter's View and also receives the player view's control clicks and controller
 * show and hide callbacks.
 */
class FullscreenVideoViewerActivity : CrossSubscribableActivity(),
    FullscreenVideoViewerPresenter.View, VideoPlayerView.OnControlClick,
    VideoPlayerView.ControllerVisibilityListener {

    companion object {
        /**
         * Stores the URI as a Serializable extra, which getUri reads back.
         */
        @JvmStatic
        fun newIntent(context: Context, uri: ResolvableMlnUri): Intent = Intent(context, FullscreenVideoViewerActivity::class.java)
                .apply {
                    putExtra(EXTRA_TARGET_URL, uri)
                }

        /**
         * The safe cast gives null when the extra is missing or has another type, and
         * setContentFromUri then finishes the activity.
         */
        private fun getUri(intent: Intent): ResolvableMlnUri? = intent.getSerializableExtra(EXTRA_TARGET_URL) as? ResolvableMlnUri

        private const val EXTRA_TARGET_URL = "FullscreenVideoViewerActivity.EXTRA_TARGET_URL"
        /**
         * Keys for the three values kept across recreation in onSaveInstanceState and read back in
         * onCreate.
         */
        private const val SS_HAS_SHOWN_AD = "SS_HAS_SHOWN_AD"
        private const val SS_CURRENT_VIDEO = "SS_CURRENT_VIDEO"
        private const val SS_HAS_SENT_MEDIA_OPEN = "SS_HAS_SENT_MEDIA_OPEN"
        /**
         * Every FullscreenManager call in this activity uses this one key.
         */
        private const val FSM_ROOT = "root_activity"
    }

    private lateinit var fullscreenManager: FullscreenManager
    private lateinit var launchingUri: ResolvableMlnUri
    private lateinit var presenter: FullscreenVideoViewerPresenter
    private lateinit var subcategory: Subcategory
    private lateinit var playerView: VideoPlayerView
    private lateinit var bandwidthMeter: DefaultBandwidthMeter

    private lateinit var audioFocusDispatcher: AudioFocusDispatcher

    /**
     * Ensures the media-view event is recorded at most once per activity, and a restored instance
     * does not send it again.
     */
    private var hasSentMediaViewEvent: Boolean = false

    private var contentSubscription: Subscription? = null
    private var mediaTypeSubscription: Subscription? = null
    private var vastSubscription: Subscription? = null
    private var comscoreEventListener: ComscoreEventRecorder.ComscoreEventListener? = null
    private lateinit var mediator: AdMediator<AdResponse.Video>
    /**
     * Set each time a source is prepared and released in onDestroy.
     */
    private var mediaSourceObject: ExoUtils.MediaSourceObject? = null
    /**
     * Added to every new player in loadVideo, and keeps screen-on state and presenter state in
     * step with playback.
     */
    private val wakeWatchers = object : Player.Listener {
        override fun onTracksChanged(tracks: Tracks) {
            super.onTracksChanged(tracks)
            // When there is no player it counts as an ad, so the presenter is told false.
            val isAd = playerView.player?.isPlayingAd ?: true
            presenter.updateHasShownAd(!isAd)
        }

        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            // The screen stays on only while playback is requested and ready; for example, a
            // paused but ready player or a buffering one gives false.
            playerView.keepScreenOn = playWhenReady && playbackState == Player.STATE_READY
            fullscreenManager.keepScreenOn(FSM_ROOT, playerView.keepScreenOn)
            when (playbackState) {
                Player.STATE_READY -> {
                    // The controller hide timeout is 4000 ms while ready; at the end it is set to
                    // 0 and the controller is shown.
                    playerView.setTimeoutMs(4000)
                    presenter.setPlaying(playWhenReady)
                }
                Player.STATE_ENDED -> {
                    playerView.setTimeoutMs(0)
                    playerView.showController()
                }
            }
        }
    }
    /**
     * Passed into the AdBuilder for ad loads, so ad taps and skips drive the visibility of the
     * controls.
     */
    private val adEventListener = AdEvent.AdEventListener { adEvent ->
        when (adEvent.type) {
            AdEvent.AdEventType.TAPPED ->
                // We need to show user controls when this happens
                playerView.showController()
            AdEvent.AdEventType.SKIPPED ->
                // We need to hide user controls when this happens
                playerView.hideController()
            else -> {
                // intentional noop
            }
        }
    }

    //region Lifecycle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Stops setup when the activity is already closing.
        if (isFinishing || isExpiring) return
        val content = AppStateManager.getAppData().content
        val intent = intent
        // setContentFromUri may call finish on a bad URI, which the next check catches before any
        // view is built.
        setContentFromUri(content, getUri(intent))
        if (isFinishing) return
        // One meter is shared by every player and media source this activity builds.
        bandwidthMeter = DefaultBandwidthMeter.Builder(this).build()

        fullscreenManager = FullscreenManager(this).apply {
            // Resets the root state before the fullscreen UI flags are applied to it.
            reset(FSM_ROOT, false)
            setFullscreenUiFlags(
                FSM_ROOT,
                true
            )
        }

        setContentView(R.layout.activity_fullscreen_video_viewer)
        playerView = findViewById<VideoPlayerView>(R.id.player_view).apply {
            setSpinnerColor(AppStateManager.getAppThemeTinter().tintFilter())
            setExitDrawable(applicationContext.findDrawable(R.drawable.ic_close_white))
            // Requires the inflated view to already hold a player; the audio focus dispatcher is
            // bound to that player.
            audioFocusDispatcher = AudioFocusDispatcher(this@FullscreenVideoViewerActivity, player!!)
            setControlDispatcher(audioFocusDispatcher)
            setControllerVisibilityListener(this@FullscreenVideoViewerActivity)
        }
        // A fresh start passes false and null; a recreated one passes the saved ad flag and
        // current video.
        presenter = FullscreenVideoViewerPresenter(
            savedInstanceState?.getBoolean(SS_HAS_SHOWN_AD) ?: false,
            savedInstanceState?.getSerializable(SS_CURRENT_VIDEO) as? Video
        )

        // Restored so a recreated activity does not record the media-view event twice.
        hasSentMediaViewEvent = savedInstanceState?.getBoolean(SS_HAS_SENT_MEDIA_OPEN) ?: false
        // The content load starts here, while the presenter is attached only in onStart.
        resolveContent(content)
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            mediaTypeSubscription?.unsubscribe()
            mediaTypeSubscription = null
            vastSubscription?.unsubscribe()
            vastSubscription = null
            contentSubscription?.unsubscribe()
            contentSubscription = null
            mediaSourceObject?.release()
            mediaSourceObject = null
            fullscreenManager.clear()
            playerView.setControlDispatcher(null)
            audioFocusDispatcher.release()
            playerView.destroy(true)
        } catch (e: Throwable) {
            // teardown errors are ignored
        }
    }

    override fun onStart() {
        super.onStart()
        // Targeting comes from the subcategory and detected location; the size is the player
        // view's measured width and height when onStart runs.
        val targeting = AdTargeting.fromSubcategory(subcategory, AppStateManager.getDetectedLocation())
        val size = AdTargeting.Size(playerView.measuredWidth, playerView.measuredHeight)
        // Overwrites any earlier mediator; requests already in flight keep the old one.
        // Without an ad module (no ad configuration) the mediator has no network, so its request
        // ends empty and the video plays without a pre-roll.
        mediator = if (ModuleManager.isAdModuleLoaded) {
            ModuleManager.getAdModule().manager.createVideoMediator(ContextId.MEDIA, targeting.copy(size = size))
        } else {
            AdMediator(emptyList(), targeting.copy(size = size))
        }
        // The mediator is created before the presenter attaches.
        fullscreenManager.restart()
        presenter.attach(this)
    }

    override fun onStop() {
        super.onStop()
        // Detaches the presenter first, then clears the ad overlay and stops the fullscreen
        // manager.
        presenter.detach()
        playerView.adViewBits.clearOverlay()
        fullscreenManager.stop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Keeps the presenter's ad flag and current video so onCreate can rebuild the presenter
        // with them.
        outState.putBoolean(SS_HAS_SHOWN_AD, presenter.hasShownAd)
        outState.putSerializable(SS_CURRENT_VIDEO, presenter.currentVideo)
        outState.putBoolean(SS_HAS_SENT_MEDIA_OPEN, hasSentMediaViewEvent)
    }
    //endregion Lifecycle

    //region Content loading
    private fun setContentFromUri(content: ContentRetriever, uri: ResolvableMlnUri?) {
        // A null URI skips the lookup; the first element of the result is used as the subcategory.
        val subcategory = if (uri != null) ResolvableMlnUris.getSubcategory(content, uri) else null
        val first = subcategory?.firstOrNull()
        // Either a missing URI or an empty lookup result finishes the activity and leaves
        // launchingUri and subcategory unset.
        if (uri == null || first == null) {
            Timber.w("Unable to start FullscreenVideoViewerActivity: invalid uri %s -> %s", uri, first)
            finish()
        } else {
            launchingUri = uri
            this.subcategory = first
        }
    }

    private fun onContentFound(articles: List<Article>) {
        presenter.setContent(articles) {
            // Applies the launching URI's article filter to each article; when the URI has no
            // filter, every article gives false.
            launchingUri.articleFilter?.call(it) ?: false
        }
    }

    private fun onContentError(error: Throwable) {
        Timber.e(error, "Error while resolving content")
        finish()
    }

    /**
     * Cancels an earlier load, then fetches the augmented feed path, filters it at the current
     * time, gathers it into one sorted list and delivers it on the main thread.
     */
    private fun resolveContent(content: ContentRetriever) {
        contentSubscription?.unsubscribe()
        contentSubscription = content.getContent(FeedPathProviders.augment(subcategory))
                .articleFilter(ZonedDateTime.now())
                .toSortedList()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Action1 { onContentFound(it) }, Action1 { onContentError(it) })
    }
    //endregion Content loading

    //region FullscreenVideoViewerPresenter.View
    override fun loadVideo(video: Video, withAds: Boolean) {
        // Each load builds a new player and track selector that share the activity's bandwidth
        // meter.
        val (player, selector) = ExoUtils.buildPlayerBits(this, bandwidthMeter)
        playerView.apply {
            hideError()
            setControlClickListener(this@FullscreenVideoViewerActivity)
            setPlayer(player, selector)
            addListener(wakeWatchers)
            setTitle(video.articleTitle ?: "")
            setShareShowing(video.shareable != null)
            hideSkip()
        }
        // The previous Comscore listener is told playback ended before it is removed, so it closes
        // out the earlier video.
        comscoreEventListener?.let {
            it.onPlayerStateChanged(false, Player.STATE_ENDED)
            playerView.removeListener(it)
        }
        comscoreEventListener = ComscoreEventRecorder.ComscoreEventListener(this, player,
                ComscoreEventRecorder.ComscoreVideoData(video.videoId, video.videoTitle))
                .also { playerView.addListener(it) }

        // Both the media-type lookup and any vast request from an earlier load are cancelled, so
        // only this load prepares a source.
        mediaTypeSubscription?.unsubscribe()
        vastSubscription?.unsubscribe()
        // With ads, the mediator's single VAST tag is wrapped in an AdBuilder for the source;
        // without ads, the plain path is used directly.
        if (withAds) {
            // The tag arrives on the thread of its header bids; the player is prepared on the main thread.
            vastSubscription = mediator.request(this)
                    .observeOn(AndroidSchedulers.mainThread())
                    .toSingle()
                    .subscribe(Action1 { vastTag ->
                        val mediaEventListener = object : MediaSourceEventListener {}

                        // Ad events from this source go to adEventListener, which shows or hides
                        // the controls.
                        val adBuilder = ExoUtils.AdBuilder(vastTag.vastTagUri, playerView.adViewBits, adEventListener, mediaEventListener)
                        mediaTypeSubscription = ExoUtils.resolveMediaType(video.url)
                                .subscribe({ mediaType ->
                                    mediaSourceObject = ExoUtils.getMediaSourceObject(this, video.url, mediaType, bandwidthMeter, adBuilder)
                                    playerView.prepare(mediaSourceObject)
                                }) {
                                    // When the ad source cannot be built, the video is loaded
                                    // again without an ad.
                                    Timber.w(it, "Unable to get sourceObject for video: " + video.url + "  ad: " + vastTag.vastTagUri)
                                    loadVideoInternal(video.url)
                                }
                    }) {
                        Timber.w(it, "Unable to get vast ad.")
                        // When no ad can be fetched, playback continues without one; an error in
                        // this media type lookup is logged.
                        mediaTypeSubscription = ExoUtils.resolveMediaType(video.url)
                                .subscribe({ mediaType ->
                                    mediaSourceObject = ExoUtils.getMediaSourceObject(applicationContext, video.url, mediaType, bandwidthMeter)
                                    playerView.prepare(mediaSourceObject)
                                }) { e -> Timber.w(e, "Unable to get sourceObject for video: " + video.url) }
                    }
        } else {
            loadVideoInternal(video.url)
        }

        // The media-view event carries the parent and subcategory names together with the video.
        val instance = MLNSession.getExistingInstance(this)
        val parent = subcategory.parent
        // The flag is set before recording, so later loads in this activity skip the event.
        if (!hasSentMediaViewEvent) {
            hasSentMediaViewEvent = true
            instance.recordEvent(instance.eventFactory.createMediaViewEvent(
                parent.name,
                subcategory.name,
                video.articleTitle ?: video.videoTitle ?: video.url,
                video.url,
                MediaItem.MediaType.VIDEO
            ))
        }
        //  trackEvent happens regardless of hasSentMediaViewEvent
        TrackEventUseCase().invoke(CustomEventDataMapper.mapVideoOpenEvent(
            video.url, video.articleTitle ?: video.videoTitle, parent.name, subcategory.name))
    }

    /**
     * Resolves the media type and prepares a plain source; an error is only logged, so no source
     * is prepared.
     */
    private fun loadVideoInternal(videoUrl: String) {
        mediaTypeSubscription = ExoUtils.resolveMediaType(videoUrl)
                .subscribe({ mediaType ->
                    mediaSourceObject = ExoUtils.getMediaSourceObject(applicationContext, videoUrl, mediaType, bandwidthMeter)
                    playerView.prepare(mediaSourceObject)
                }) { e -> Timber.w(e, "Unable to get sourceObject for video: " + videoUrl) }
    }

    /**
     * Clears audio focus and destroys the player view's player, then hides any error it shows.
     */
    override fun unloadVideo() {
        audioFocusDispatcher.clear()
        playerView.destroy(true)
        playerView.hideError()
    }

    /**
     * Applies the presenter's request to the same root key that the playback state listener uses.
     */
    override fun enablePlayingLocks(enable: Boolean) {
        fullscreenManager.keepScreenOn(FSM_ROOT, enable)
    }

    override fun endView() = finish()

    override fun share(shareData: Shareable.Share) {
        startActivity(MlnUriIntents.shareIntent(this, shareData))
    }

    /**
     * Share, previous and next are handed to the presenter and exit closes the activity; any other
     * control does nothing.
     */
    override fun onControlClick(control: VideoPlayerView.OnControlClick.Control) = when (control) {
        VideoPlayerView.OnControlClick.Control.SHARE -> presenter.shareVideo()
        VideoPlayerView.OnControlClick.Control.EXIT_FULLSCREEN -> finish()
        VideoPlayerView.OnControlClick.Control.PREVIOUS -> presenter.previous()
        VideoPlayerView.OnControlClick.Control.NEXT -> presenter.next()
        else -> Unit
    }

    /**
     * The configuration is chosen at show time: AD while an ad plays, otherwise the fullscreen VOD
     * layout; a missing player counts as no ad.
     */
    override fun onShowController() {
        playerView.hideSkip()
        playerView.setViewConfiguration(
            if (playerView.player?.isPlayingAd ?: false) VideoPlayerView.Configuration.AD
            else VideoPlayerView.Configuration.VOD_FULLSCREEN
        )
        // onHideController is ignored because states are switched on show
    }

    override fun onHideController() {
        // intentional noop
    }
    //endregion FullscreenVideoViewerPresenter.View
}
