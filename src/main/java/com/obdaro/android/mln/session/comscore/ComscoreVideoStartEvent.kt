package com.obdaro.android.mln.session.comscore

import com.obdaro.android.mln.session.events.Event
import org.threeten.bp.Instant

/**
 * Starts a Comscore streaming measurement of content or an ad, described by its label map.
 */
interface ComscoreVideoStartEvent {
    val type: ComscoreEventRecorder.ComscoreContentType
    val data: Map<String, String>

    class Impl(
        timestamp: Instant,
        override val type: ComscoreEventRecorder.ComscoreContentType,
        override val data: Map<String, String>
    ) : Event(timestamp), ComscoreVideoStartEvent {
        override fun describe(): String = "type=$type, data=$data"
    }
}
