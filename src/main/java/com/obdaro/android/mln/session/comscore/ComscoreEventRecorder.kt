package com.obdaro.android.mln.session.comscore

import android.app.Activity
import android.content.Context
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import com.comscore.Analytics
import com.comscore.PublisherConfiguration
import com.comscore.streaming.AdvertisementMetadata
import com.comscore.streaming.ContentMetadata
import com.comscore.streaming.StreamingAnalytics
import com.obdaro.android.data.extensions.getSetting
import com.obdaro.android.mln.session.MLNSession
import com.obdaro.android.mln.session.ReadableSessionInfo
import com.obdaro.android.mln.session.events.BaseEventRecorder
import com.obdaro.android.mln.session.events.Event
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.video.model.VideoData
import com.obdaro.mlndata.content.SettingRetriever
import com.obdaro.mlndata.content.impl.MediaEntry
import com.google.common.base.Strings
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import timber.log.Timber

/**
 * Forwards session events to the Comscore SDK; nothing is sent unless both the client id and the
 * publisher secret are non-empty.
 */
class ComscoreEventRecorder(
    private val mClientId: String,
    private val mPublisherSecret: String
) : BaseEventRecorder() {
    override fun attach(context: Context, appName: String, appVersion: String) {
        // The current crash handler is captured before the SDK starts so it can be put back
        // afterwards.
        val handler = Thread.getDefaultUncaughtExceptionHandler()

        val appContext = context.applicationContext

        if (!Strings.isNullOrEmpty(mClientId)
                && !Strings.isNullOrEmpty(mPublisherSecret)
        ) {
            val publisherConfiguration = PublisherConfiguration.Builder()
                .publisherId(mClientId)
                .build()
            val comscoreConfiguration = Analytics.getConfiguration()
            comscoreConfiguration.addClient(publisherConfiguration)
            comscoreConfiguration.setApplicationVersion(appVersion)
            comscoreConfiguration.setApplicationName(appName)
            Analytics.start(appContext)
            Timber.d("Comscore: configured and attached")
            // Only a full configuration sets this flag; every later event and foreground callback
            // is ignored while it stays false.
            isConfigured = true
        } else {
            Timber.d(
                "Could not start comscore because part of config is invalid. ClientId:%s PubSecret set:%s",
                mClientId,
                !Strings.isNullOrEmpty(mPublisherSecret)
            )
        }

        // Restore the crash handler in case the Comscore SDK replaced it
        if (handler != null) {
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
    }

    override fun startSession(
        context: Context, appName: String,
        appVersion: String, info: ReadableSessionInfo
    ) {
        // Starting a session configures the SDK again on each call through attach.
        attach(context, appName, appVersion)
        Timber.d("Comscore: notified of app start")
    }

    override fun onEvent(event: Event) {
        if (isConfigured) {
            if (event is ComscoreVideoStartEvent) {
                // Content and ad starts differ only in the metadata builder and the media type
                // passed to it; both carry the event's label map.
                sa.setMetadata(
                    if (event.type == ComscoreContentType.CONTENT)
                        ContentMetadata.Builder().mediaType(112)
                            .customLabels(event.data)
                            .build()
                    else
                        AdvertisementMetadata.Builder().mediaType(211)
                            .customLabels(event.data)
                            .build()
                )
                // Play is signalled after the metadata is set, so the stream starts with the
                // labels of this event.
                sa.notifyPlay()
            } else if (event is ComscoreVideoStopEvent) {
                sa.notifyPause()
            }
        }
    }

    private var isConfigured = false
    private val sa = StreamingAnalytics()

    /**
     * Pause and resume are reported to the SDK as leaving and entering the foreground.
     */
    override fun onActivityPaused(activity: Activity) {
        super.onActivityPaused(activity)
        if (isConfigured) {
            Analytics.notifyExitForeground()
        }
    }

    override fun onActivityResumed(activity: Activity) {
        super.onActivityResumed(activity)
        if (isConfigured) {
            Analytics.notifyEnterForeground()
        }
    }

    enum class ComscoreContentType {
        CONTENT, AD
    }

    /**
     * Turns player state and track changes into start and stop events for one player; it keeps its
     * own history of the last event, so one instance must serve only one player view.
     */
    class ComscoreEventListener(
        context: Context,
        private val player: Player,
        private val comscoreVideoData: ComscoreVideoData
    ) : Player.Listener {

        /**
         * Held weakly so the listener does not keep the context alive; once it is gone, events are
         * dropped with a warning.
         */
        private var contextRef by WeakRef(context)

        private var playWhenReady = false
        private var playbackState = -1
        private var previousEvent: Event? = null

        private fun recordEvent(isAd: Boolean, isStart: Boolean) {
            contextRef?.let { context ->
                val mlnSession = MLNSession.getExistingInstance(context)
                val eventFactory = mlnSession.eventFactory

                // While the duration is unknown no event is built, which leaves the previous event
                // untouched.
                val event: Event? = if (player.duration == C.TIME_UNSET) {
                    null
                } else if (!isStart) {
                    // HINT Comscore: this will stop any active streaming session.
                    // Comscore doesn't support stopping one session and starting another at
                    // the same time, so make sure another recordEvent is being called.
                    eventFactory.createComscoreVideoStopEvent()
                } else if (isAd) {
                    eventFactory.createComscoreVideoStartEvent(
                        ComscoreContentType.AD,
                        getAdDataMap(player.duration)
                    )
                } else {
                    eventFactory.createComscoreVideoStartEvent(
                        ComscoreContentType.CONTENT,
                        getVideoDataMap(
                            comscoreVideoData,
                            player.duration,
                            AppStateManager.appData.settings
                        )
                    )
                }
                // We will only record an event if it doesn't match the previous one. A
                // race-condition can occur when the view is hidden or shown since this can occur
                // from a play/pause or onTrackChanged event.
                // HINT: We track variables just for this object, so never share it between views
                // or activities.
                var shouldSendEvent: Boolean = event != null
                // An event is sent only if it differs from the last one sent: a stop after a stop
                // is dropped, and a start after a start goes out only if its labels or type
                // changed.
                previousEvent?.let { prevEvent ->
                    if (prevEvent.javaClass == event?.javaClass) {
                        if (prevEvent is ComscoreVideoStartEvent) {
                            val startEvent = prevEvent
                            val currentStartEvent = event as ComscoreVideoStartEvent
                            // Type is compared by reference, which works because enum constants
                            // are singletons.
                            shouldSendEvent = startEvent.data != currentStartEvent.data ||
                                    startEvent.type !== currentStartEvent.type

                            if (shouldSendEvent) {
                                // If we have a different event, tell comscore it has ended even
                                // though we haven't hit play/pause or changed state. Otherwise,
                                // Comscore will complain about not having start/stop mismatches.
                                recordEvent(false, false)
                            }
                        } else if (prevEvent is ComscoreVideoStopEvent) {
                            // Since we just stopped the event, don't start a new one
                            shouldSendEvent = false
                        }
                    }
                }

                if (shouldSendEvent && event != null) {
                    // previousEvent changes only when an event is actually recorded, so dropped
                    // duplicates do not shift the comparison.
                    previousEvent = event
                    mlnSession.recordEvent(event)
                }
            } ?: Timber.w("Comscore: Unable to metric Comscore VOD event because context is null.")
        }

        /**
         * Ready and playing starts a stream; ready but paused, or ended, stops it, and buffering
         * and idle states record nothing.
         */
        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            // HINT Comscore: this will start streaming and will properly track in-between spacing
            if (playWhenReady && playbackState == Player.STATE_READY) {
                recordEvent(player.isPlayingAd, true)
            } else if ((!playWhenReady && playbackState == Player.STATE_READY) || playbackState == Player.STATE_ENDED) {
                // HINT Comscore: this will stop streaming.
                recordEvent(player.isPlayingAd, false)
            }
        }

        override fun onTracksChanged(tracks: Tracks) {
            super.onTracksChanged(tracks)
            // A track change, such as moving between an ad and content, is treated as a start so
            // the type or labels can switch, which the dedupe turns into a stop then start.
            recordEvent(player.isPlayingAd, true)
        }
    }

    data class ComscoreVideoData(val videoId: String?, val videoTitle: String?) {
        companion object {
            @JvmStatic
            fun fromMediaEntry(mediaEntry: MediaEntry): ComscoreVideoData {
                return ComscoreVideoData(mediaEntry.videoId, mediaEntry.title)
            }

            @JvmStatic
            fun fromVideoData(data: VideoData): ComscoreVideoData {
                return ComscoreVideoData(data.videoId, data.videoTitle)
            }
        }
    }

    companion object {
        /**
         * Filler sent for labels that have no value, so every required key is always present.
         */
        private const val COMSCORE_EMPTY_STRING = "*null"
        private const val COMSCORE_EMPTY_INT = "0"
        private const val COMSCORE_DEFAULT_GENRE = "News"

        @JvmStatic
        fun getAdDataMap(duration: Long): Map<String, String> {
            return mutableMapOf<String, String>().apply {
                /*
                    required for content or advertisement; total length in ms, use 0 for live events.
                    Must be an integer in string format.
                 */
                put("ns_st_cl", "$duration")
            }
        }

        @JvmStatic
        fun getVideoDataMap(videoData: ComscoreVideoData,
            duration: Long, settingsRetriever: SettingRetriever): Map<String, String> {
            // Blank settings are treated as missing and fall back to the filler value.
            val comscorePublisherName: String? = settingsRetriever.getSetting("COMSCORE_VOD_PUBLISHER_NAME")
                .takeIf { !it.isNullOrBlank() }
            val comscoreStationName: String? = settingsRetriever.getSetting("COMSCORE_VOD_STATION_NAME")
                .takeIf { !it.isNullOrBlank() }
            val comscoreStationWebsite: String? = settingsRetriever.getSetting("COMSCORE_VOD_STATION_URL")
                .takeIf { !it.isNullOrBlank() }

            return mutableMapOf<String, String>().apply {
                /*
                required as described, must not change for entire stream of ids. changing id
                will fragment reporting and cause inaccurate analytics.
                 */
                put("ns_st_ci", videoData.videoId ?: COMSCORE_EMPTY_INT)
                /*
                    required for content or advertisement; total length in ms, use 0 for live events.
                    Must be an integer in string format.
                 */
                put("ns_st_cl", "$duration")
                /*
                    required for content; identifies the video publisher.
                 */
                put("ns_st_pu", comscorePublisherName ?: COMSCORE_EMPTY_STRING)
                /*
                    required for content; identifies the program name, this is useful for reporting
                    for shows that play in re-runs or programs that premier on multiple channels.
                 */
                put("ns_st_pr", videoData.videoTitle ?: COMSCORE_EMPTY_STRING)
                /*
                    required for content; identifies the season for episodic programming.
                 */
                put("ns_st_tpr", COMSCORE_EMPTY_STRING)
                /*
                    required for content; identifies the episodic title.
                 */
                put("ns_st_ep", videoData.videoTitle ?: COMSCORE_EMPTY_STRING)
                /*
                    required for content; identifies the season for episodic programming.
                 */
                put("ns_st_tep", COMSCORE_EMPTY_STRING)
                /*
                    required for content; indicates the season number of the episode for episodic
                    programming.
                 */
                put("ns_st_sn", COMSCORE_EMPTY_STRING)
                /*
                    required for content; indicates the episode number.
                 */
                put("ns_st_en", COMSCORE_EMPTY_STRING)
                /*
                    required for content; indicates the genre of the program.
                 */
                put("ns_st_ge", COMSCORE_DEFAULT_GENRE)
                /*
                    required for content or advertisement; 0 for video is on demand, 1 for video is
                    continuous live stream, and 2 for video is an occasional stream.
                 */
                put("ns_st_ia", COMSCORE_EMPTY_INT)
                /*
                    Publisher’s Server Date/Time programming first aired. Format YYYYMMDD HH:MM:SS.
                 */
                put("ns_st_ddt", COMSCORE_EMPTY_STRING)
                /*
                    Publisher’s Server Date/Time this program has a tune-in time. Format
                    YYYYMMDD HH:MM:SS.
                 */
                put("ns_st_tdt", COMSCORE_EMPTY_STRING)
                /*
                    required for content; identifies the TV station on which the programming is
                    played.
                 */
                put("ns_st_st", comscoreStationName ?: COMSCORE_EMPTY_STRING)
                /*
                    required for content; identifies the TV stations website.
                 */
                put("ns_st_c3", comscoreStationWebsite ?: COMSCORE_EMPTY_STRING)
                /*
                    required for content; identified the TV stations location.
                 */
                put("ns_st_c4", COMSCORE_EMPTY_STRING)
                /*
                    required for content; publisher adopted TV rating scale such as G,PG,PG13,R
                    for movies or PG,14,MA for TV programming.
                 */
                put("ns_st_c6", COMSCORE_EMPTY_STRING)
                /*
                    required for content; indicates if programming is first runs, repeats and mixed
                    replays such as run and repeats vs full day. Populate with “First”, “Repeat” or
                    “Re-run”.
                 */
                put("ns_st_ce", COMSCORE_EMPTY_STRING)
            }
        }
    }
}
