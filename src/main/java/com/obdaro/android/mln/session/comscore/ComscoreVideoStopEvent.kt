package com.obdaro.android.mln.session.comscore

import com.obdaro.android.mln.session.events.Event
import org.threeten.bp.Instant

/**
 * Stops the current Comscore streaming measurement.
 */
interface ComscoreVideoStopEvent {

    class Impl(timestamp: Instant) : Event(timestamp), ComscoreVideoStopEvent
}
