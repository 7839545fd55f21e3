/*
 * Shows a live video stream in a player view, with an optional push-alert switch for the stream's
 * channel above it. newInstance packs the stream URL, still image, channel id and display name
 * into the arguments. onCreateView builds the views and reads the current subscription state.
 * onStart builds a fresh player and loads the stream, either at once or after the still image is
 * tapped, and onStop detaches it again. Fullscreen is entered and left through setFullscreen,
 * which rotation, the exit control, back presses and onResume all call, and every path needs
 * playerView to be set.
 */
package com.obdaro.android.ui.category.view.fragment

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.MediaSourceEventListener
import androidx.media3.exoplayer.source.ads.AdsMediaSource
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import com.obdaro.android.data.ads.mediation.AdMediator
import com.obdaro.android.data.ads.mediation.AdResponse
import com.obdaro.android.data.push.Subscribable
import com.obdaro.android.di.PushModule.Companion.channelIsSubscribable
import com.obdaro.android.domain.audio.AudioFocusDispatcher
import com.obdaro.android.mln.R
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.application.ModuleManager
import com.obdaro.android.ui.utils.fullscreen.FullscreenManagerService
import com.obdaro.android.ui.video.DefaultVideoAdsListener
import com.obdaro.android.ui.video.ExoUtils
import com.obdaro.android.ui.video.fragment.FullscreeningFragment
import com.obdaro.android.ui.video.view.VideoPlayerView
import com.obdaro.android.ui.video.view.VideoPlayerView.OnControlClick
import com.obdaro.android.ui.video.view.VideoPlayerView.OnControlClick.Control
import com.obdaro.mlndata.channels.PushManager
import com.obdaro.mlndata.content.SubcategoryType
import com.obdaro.mlndata.content.data.PushInfo
import com.obdaro.android.mln.content.navigation.ResolvableMlnUri
import com.google.android.material.materialswitch.MaterialSwitch
import com.ixrotor.android.mln.kotlin.extensions.isActiveFragment
import java.io.IOException
import kotlin.jvm.JvmStatic
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import timber.log.Timber

/**
 * Acts as its own control-click listener, fullscreen client and push-topic subscriber, so the
 * player view, the fullscreen service and the subscription switch all call back into this one
 * instance.
 */
class LiveVideoFragment : SubcategoryContentBaseFragment(), OnControlClick, FullscreenManagerService.Client,
    FullscreeningFragment,
    Subscribable {

    /**
     * Set in onCreateView and kept until the view is destroyed; most methods quietly do nothing
     * while it is null, but setFullscreen throws.
     */
    private var playerView: VideoPlayerView? = null
    /**
     * A new player is built in every onStart and dropped in onStop, so this is non-null only
     * between those two calls.
     */
    private var player: ExoPlayer? = null

    private lateinit var bandwidthMeter: DefaultBandwidthMeter
    private lateinit var stillUrl: String
    /**
     * The source most recently built by getMediaSource, kept so the ad error listener can prepare
     * it again without its ads.
     */
    private var mediaSourceObject: ExoUtils.MediaSourceObject? = null
    private lateinit var videoAdMediator: AdMediator<AdResponse.Video>

    private var adSubscription: Subscription? = null
    private var mediaTypeSubscription: Subscription? = null
    /**
     * Starts true, so playback begins muted; the field outlives onStop, so the MUTE toggle's state
     * carries over to the next onStart.
     */
    private var isMuted = true

    private var audioControlDispatcher: AudioFocusDispatcher? = null

    private var audienceId: String? = null
    private var audienceName: String? = null
    /**
     * The subscription state as last read from the topic, not the switch's checked state; the
     * switch listener compares against it to tell user changes from ones set in code.
     */
    private var subscribed: Boolean = false

    /**
     * Holds at most one listener on the push update stream; setDesiredSubscriptionState cancels
     * the old one before adding a new one.
     */
    private var subscription: Subscription? = null

    private var topicNameView: TextView? = null
    private var optTextView: TextView? = null

    /**
     * Assigned only when the channel is subscribable, so any code that touches it must stay inside
     * that branch of onCreateView.
     */
    private lateinit var subscriptionSwitch: MaterialSwitch

    private fun getFullscreenManager(context: Context): FullscreenManagerService {
        return FullscreenManagerService.Util.getService(context)
            ?: throw IllegalStateException("Unable to access FullscreenManagerService")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        bandwidthMeter = DefaultBandwidthMeter.Builder(context).build()
        // A missing or null STILL_URL argument falls back to the default still image resource.
        stillUrl = arguments?.getString(STILL_URL) ?: context.getString(R.string.default_video_still)

        audienceId = arguments?.getString(AUDIENCE_ID)
        audienceName = arguments?.getString(AUDIENCE_NAME)

        val pushModule = ModuleManager.getPushModule()

        val root = inflater.inflate(R.layout.video_fragment, container, false)
        val subscriptionTopperContainer = root.findViewById<View?>(R.id.subscription_topper)
            ?: throw IllegalStateException(
                "Unable to find view with id ${root.resources.getResourceEntryName(R.id.subscription_topper)} " +
                        "and type View"
            )
        // The whole subscription topper is shown only for a subscribable channel; otherwise it is
        // set to GONE and topicNameView, optTextView and subscriptionSwitch are never set.
        if (pushModule.channelIsSubscribable(audienceId)) {
            subscriptionTopperContainer.visibility = View.VISIBLE
            topicNameView =
                subscriptionTopperContainer.findViewById<TextView?>(R.id.topic_name)
                    ?: throw IllegalStateException(
                        "Unable to find view with id ${
                            subscriptionTopperContainer.resources.getResourceEntryName(
                                R.id.topic_name
                            )
                        } and type TextView"
                    )
            topicNameView!!.text = audienceName
            topicNameView!!.setTextColor(ContextCompat.getColor(context, android.R.color.white))

            optTextView = subscriptionTopperContainer.findViewById<TextView?>(R.id.opt_text)
                ?: throw IllegalStateException(
                    "Unable to find view with id " +
                            "${
                                subscriptionTopperContainer.resources.getResourceEntryName(
                                    R.id.opt_text
                                )
                            } and type TextView"
                )

            subscriptionSwitch =
                subscriptionTopperContainer.findViewById<MaterialSwitch?>(R.id.deally_bop)
                    ?: throw IllegalStateException(
                        "Unable to find view with id " +
                                "${
                                    subscriptionTopperContainer.resources.getResourceEntryName(
                                        R.id.deally_bop
                                    )
                                } and type MaterialSwitch"
                    )
            // Every change to checked state, including the one set from code in setSwitchState,
            // updates the content description; only a change away from the known state sends a
            // subscription request.
            subscriptionSwitch.setOnCheckedChangeListener { _: CompoundButton, checked: Boolean ->
                subscriptionSwitch.contentDescription =
                    if (checked) {
                        context.getString(R.string.cd_push_alerts_enabled)
                    } else {
                        context.getString(R.string.cd_push_alerts_disabled)
                    }
                // When getSubscriptionState sets the switch from code, subscribed already holds
                // the new value, so this check fails and no request loops back.
                if (checked != subscribed) {
                    setDesiredSubscriptionState(context, checked)
                }
            }

            // For each state the first matching entry wins: a checked switch gets white, and the
            // empty set matches every other state and gives light gray.
            val ctsl = ColorStateList(
                arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
                intArrayOf(Color.WHITE, Color.LTGRAY)
            )
            val tsl = ColorStateList(
                arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
                intArrayOf(Color.WHITE, Color.LTGRAY)
            )
            subscriptionSwitch.thumbTintList = ctsl
            // Track alpha is on a 0 to 255 scale, so 112 makes the track roughly 44 percent
            // opaque.
            subscriptionSwitch.trackTintList = tsl.withAlpha(112)
            // Reads the topic state and sets the switch to match it, after the listener is
            // attached, so the content description is set from the start.
            getSubscriptionState(context)
        } else {
            subscriptionTopperContainer.visibility = View.GONE
        }
        playerView = root.findViewById<VideoPlayerView?>(R.id.video_player)
            ?: throw IllegalStateException(
                "Unable to find view with id " +
                        "${root.resources.getResourceEntryName(R.id.video_player)} " +
                        "and type VideoPlayerView"
            )

        playerView?.setSpinnerColor(AppStateManager.getAppThemeTinter().tintFilter())

        // The player starts out of fullscreen, so its exit control first shows the fullscreen
        // icon; setFullscreen swaps it later.
        val icon = ContextCompat.getDrawable(context, R.drawable.ic_fullscreen)
        playerView?.setExitDrawable(icon!!)
        playerView?.setControlClickListener(this)
        // LIVE is the windowed configuration; setFullscreen switches between it and
        // LIVE_FULLSCREEN.
        playerView?.setViewConfiguration(VideoPlayerView.Configuration.LIVE)

        return root
    }

    /**
     * Cancels the pending ad, media-type and push callbacks before destroying the player view, so
     * none of them runs against a destroyed view.
     */
    override fun onDestroyView() {
        adSubscription?.unsubscribe()
        adSubscription = null

        mediaTypeSubscription?.unsubscribe()
        mediaTypeSubscription = null
        subscription?.unsubscribe()
        subscription = null
        playerView?.destroy(true)

        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        // The stream URL is a required argument; starting without it throws rather than showing an
        // empty player.
        val videoUrl = arguments?.getString(URL)
            ?: throw IllegalStateException("Cannot start video with null video url")

        val playerView = this.playerView
        val context = context
        // If the view or context is missing, no player is built and player stays null, so onResume
        // also skips playback.
        if (playerView == null || context == null) {
            return
        }

        // The pair holds the player and its track selector; both go to the view, and the player
        // also backs the audio focus dispatcher.
        val bits = ExoUtils.buildPlayerBits(context, bandwidthMeter)
        val player = bits.component1()
        val selector = bits.component2()
        this.player = player
        audioControlDispatcher = AudioFocusDispatcher(context, player)

        val section: String = getSubcategoryId()
        player.addListener(FullscreenManagerService.Util.getWakeScreenOnPlayListener(context, section))

        playerView.setPlayer(player, selector)
        playerView.setControlDispatcher(audioControlDispatcher)
        // Applies the stored mute state, so a MUTE toggle made before the last onStop survives the
        // new player.
        playerView.setMute(isMuted)

        val autoPlay = ExoUtils.getAutoPlay(context)
        // With autoplay off, nothing loads until the still image is tapped; the tap unmutes the
        // view and asks for playback even though autoplay is off.
        if (!autoPlay) {
            playerView.setStillImage(stillUrl)
            playerView.setStillClickListener { _ ->
                playerView.setMute(false)
                getMediaSource(playerView, videoUrl, null, true)
            }
        } else {
            getMediaSource(playerView, videoUrl, null, autoPlay)
        }
    }

    /**
     * Cancels only the media-type lookup; the push and ad subscriptions stay until onDestroyView.
     */
    override fun onStop() {
        super.onStop()
        mediaTypeSubscription?.unsubscribe()
        mediaTypeSubscription = null
        val playerView = this.playerView
        if (playerView != null) {
            playerView.setControlDispatcher(null)
            // The dispatcher is detached from the view before it is cleared and before the player
            // is removed.
            audioControlDispatcher?.clear()

            playerView.removePlayer(true)
        }
        player = null
    }

    override fun onResume() {
        super.onResume()
        val context = context
        if (context != null) {
            val fullscreenManagerService = getFullscreenManager(context)

            // Fullscreen is judged by the service's orientation, so returning to the fragment
            // while in landscape puts the player back into fullscreen.
            val isInFullscreen = fullscreenManagerService.getOrientation() ==
                    Configuration.ORIENTATION_LANDSCAPE
            if (isInFullscreen) {
                setFullscreen(fullscreenManagerService, true)
            }

            if (playerView != null && player != null) {
                // Playback resumes only when autoplay is on; with it off, the player is left
                // paused after onPause.
                var play = ExoUtils.getAutoPlay(context)

                player?.playWhenReady = play
            }
        } else {
            playerView?.timeoutMs = 0
            playerView?.showController()
        }
    }

    override fun onPause() {
        super.onPause()
        playerView?.pause()
    }

    /**
     * The fullscreen service is looked up before the null check, so a missing service throws even
     * when there is no player view.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val ctx = requireContext()
        val fullscreenManagerService = getFullscreenManager(ctx)
        if (playerView == null) {
            Timber.i("onConfigurationChanged called while playerView was null")
            return
        }

        // Changes state only on a real mismatch: landscape while windowed enters fullscreen,
        // portrait while fullscreen leaves it, and every other case does nothing.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && !fullscreenManagerService.isFullscreen) {
            setFullscreen(fullscreenManagerService, true)
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT && fullscreenManagerService.isFullscreen) {
            setFullscreen(fullscreenManagerService, false)
        }
    }

    override fun onControlClick(control: Control) {
        val ctx = requireContext()
        val fullscreenManagerService = getFullscreenManager(ctx)
        when (control) {
            Control.MUTE -> {
                isMuted = !isMuted
                playerView?.setMute(isMuted)
            }
            // Despite its name, this control toggles both ways; setFullscreen changes its icon to
            // match the new state.
            Control.EXIT_FULLSCREEN -> setFullscreen(fullscreenManagerService, !fullscreenManagerService.isFullscreen)
            else -> throw IllegalStateException("Video Fragment should disable all control other than exit")
        }
    }

    override fun getSubcatType(): SubcategoryType {
        return SubcategoryType.VIDEO
    }

    override fun onContentUpdated() {
        // no-op implementation
    }

    override fun onContentUpdateError() {
        // no-op implementation
    }

    /**
     * Entering fullscreen pins the player view to the window decor and hands orientation to the
     * rotation sensors. Leaving unpins it, and if the screen is still in landscape it forces
     * portrait until the device is rotated. The service calls are keyed by the subcategory id.
     */
    private fun setFullscreen(fullscreenManagerService: FullscreenManagerService, fullscreen: Boolean) {
        if (playerView == null) {
            throw IllegalStateException("unable to change fullscreen without a PlayerView")
        }

        @DrawableRes val icon: Int
        if (fullscreen) {
            // The title is set only when a name exists and is never cleared on exit, so the
            // windowed LIVE configuration decides whether it shows.
            if (audienceName != null) {
                playerView!!.setTitle(audienceName!!)
            }
            playerView!!.setViewConfiguration(VideoPlayerView.Configuration.LIVE_FULLSCREEN)
            fullscreenManagerService.setFullscreenUiFlags(getSubcategoryId(), true)
            fullscreenManagerService.pinViewToDecor(getSubcategoryId(), playerView!!)
            fullscreenManagerService.useRotationSensors(getSubcategoryId())
            icon = R.drawable.ic_close_white
        } else {
            playerView!!.setViewConfiguration(VideoPlayerView.Configuration.LIVE)
            fullscreenManagerService.setFullscreenUiFlags(getSubcategoryId(), false)
            fullscreenManagerService.clearPinnedDecorView(getSubcategoryId())
            if (fullscreenManagerService.getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
                fullscreenManagerService.forcePortraitTillRotate(getSubcategoryId())
            }
            icon = R.drawable.ic_fullscreen
        }

        // If the icon can't be loaded, the previous one stays, so the icon can fall out of step
        // with the fullscreen state.
        val drawable = ContextCompat.getDrawable(playerView!!.context, icon)
        if (drawable != null) {
            playerView?.setExitDrawable(drawable)
        }
    }

    override fun isRotationAllowed(): Boolean {
        return true
    }

    /**
     * Returns true, so the press is used up, only when it takes the player out of fullscreen;
     * otherwise the press passes on.
     */
    override fun backPressed(): Boolean {
        val ctx = requireContext()
        val fullscreenManagerService = getFullscreenManager(ctx)

        if (fullscreenManagerService.isFullscreen) {
            setFullscreen(fullscreenManagerService, false)
            return true
        }
        return false
    }

    override fun getLoggingTag(): String {
        return TAG
    }

    /**
     * Does nothing without a channel id; with one it assigns subscribed before setting the switch,
     * which keeps the switch listener from sending another request.
     */
    private fun getSubscriptionState(context: Context) {
        val topic = audienceId
        if (topic != null) {
            subscribed = isSubscribedToTopic(context, topic)
            setSwitchState(subscribed)
        }
    }

    /**
     * Sends the request, reads the state back at once, then listens to the push stream and reads
     * it again on each REQUESTING update, so the switch follows the topic's state as the request
     * goes on rather than the user's tap.
     */
    private fun setDesiredSubscriptionState(context: Context, desiredState: Boolean) {
        val topic = audienceId
        if (topic != null) {
            if (desiredState) {
                subscribeToTopic(context, topic)
            } else {
                unsubscribeFromTopic(context, topic)
            }

            getSubscriptionState(context)

            subscription?.unsubscribe()
            subscription = getPushStreamObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { updateResult: PushManager.UpdateResult ->
                    if (updateResult.state === PushManager.UpdateResult.State.REQUESTING) {
                        getSubscriptionState(context)
                    }
                }
        }
    }

    /**
     * Setting isChecked fires the switch listener only when the value actually changes.
     */
    private fun setSwitchState(enabled: Boolean) {
        subscriptionSwitch.isChecked = enabled
    }

    private fun getMediaSourceWithAds(playerView: VideoPlayerView, contentUrl: String, shouldPlay: Boolean) {
        Timber.d("requesting vast preroll for ${getSubcategoryId()}(${getSubcatType().name})")
        val context = playerView.context
        adSubscription?.unsubscribe()
        adSubscription = videoAdMediator
            .request(context)
            .toSingle()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { vastAdResponse: AdResponse.Video ->
                    Timber.d("Obtained pre-roll response")
                    getMediaSource(playerView, contentUrl, vastAdResponse.vastTagUri, shouldPlay)
                },
                { throwable: Throwable? ->
                    Timber.w(throwable, "Unable to get vast ad for video")
                    getMediaSource(playerView, contentUrl, null, shouldPlay)
                })
    }

    private fun getMediaSource(playerView: VideoPlayerView, contentUrl: String,
                               vastUrl: Uri?, shouldPlay: Boolean) {
        // An ad builder is made only when a VAST URI is given; its overlay is cleared first so no
        // earlier ad's views remain.
        val adBuilder = vastUrl?.let {
            playerView.adViewBits.clearOverlay()
            ExoUtils.AdBuilder(it, playerView.adViewBits, null, adsListener)
        }

        // Cancelling the previous lookup means only the latest request prepares the view, even if
        // an older lookup would finish later.
        mediaTypeSubscription?.unsubscribe()
        mediaTypeSubscription = ExoUtils.resolveMediaType(contentUrl)
            .subscribe(
                { integer: Int ->
                    val context = playerView.context
                    val sourceObject: ExoUtils.MediaSourceObject? =
                        ExoUtils.getMediaSourceObject(context, contentUrl, integer, null, adBuilder)
                    this.mediaSourceObject = sourceObject

                    sourceObject?.setPlayer(playerView.player)
                    // Playback starts only if it was asked for and the fragment is still active
                    // when the media type arrives, so a result that arrives late leaves the stream
                    // prepared but paused.
                    playerView.prepare(
                        mediaSourceObject, shouldPlay
                                && this.isActiveFragment()
                    )
                },
                { throwable: Throwable? ->
                    Timber.w(throwable, "Unable to get mediaSource for url: $contentUrl")
                    // When the media type can't be found, the view is still prepared, with no
                    // source.
                    playerView.prepare(null, shouldPlay
                            && this.isActiveFragment()
                    )
                })
    }

    /**
     * Handles only ad load failures; any other load error is ignored here.
     */
    private val adsListener: MediaSourceEventListener = object : DefaultVideoAdsListener {

        override fun onLoadError(windowIndex: Int, mediaPeriodId: MediaSource.MediaPeriodId?, loadEventInfo: LoadEventInfo,
                                 mediaLoadData: MediaLoadData, error: IOException, wasCanceled: Boolean) {
            error.let {
                if (it is AdsMediaSource.AdLoadException) {
                    Timber.w("Ad Load Error: ${it.message}")
                    // On an ad failure, the stored source is attached to the current player and
                    // prepared again, playing only if autoplay is on. With no stored source,
                    // nothing is done.
                    mediaSourceObject?.let { sourceObject ->
                        sourceObject.setPlayer(player)
                        playerView?.let { view ->
                            view.prepare(sourceObject, ExoUtils.getAutoPlay(view.context))
                        }
                    }
                }
            }
        }
    }

    companion object {

        private const val TAG = "LiveVideoFragment"

        /**
         * Argument keys carry the class name as a prefix so they sit beside whatever
         * createArguments puts in the same bundle.
         */
        private const val URL = "LiveVideoFragment.URL"
        private const val STILL_URL = "LiveVideoFragment.STILL_URL"
        private const val AUDIENCE_ID = "LiveVideoFragment.AUDIENCE_ID"
        private const val AUDIENCE_NAME = "LiveVideoFragment.AUDIENCE_NAME"

        @JvmStatic
        fun newInstance(
            uri: ResolvableMlnUri,
            path: String,
            stillUrl: String?,
            pushInfo: PushInfo?,
            name: String
        ): LiveVideoFragment {
            val fragment = LiveVideoFragment()

            // Starts from the arguments built from the URI, or an empty bundle if there are none,
            // and adds this fragment's keys to it.
            val args = createArguments(uri) ?: Bundle()
            args.putString(URL, path)
            args.putString(STILL_URL, stillUrl)
            // With no push info, the channel id is stored as null, and onCreateView then decides
            // from that null whether to show the switch.
            args.putString(AUDIENCE_ID, pushInfo?.channelId)
            var audienceName = name
            // The push source name, when present, replaces the given name: with name "A" and
            // sourceName "B", AUDIENCE_NAME is "B"; with a null sourceName it stays "A".
            if (pushInfo?.sourceName != null) {
                audienceName = pushInfo.sourceName!!
            }
            args.putString(AUDIENCE_NAME, audienceName)
            fragment.arguments = args
            return fragment
        }
    }
}
