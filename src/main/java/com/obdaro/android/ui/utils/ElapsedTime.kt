package com.obdaro.android.ui.utils

import com.google.common.base.Stopwatch
import java.util.concurrent.TimeUnit

/**
 * The loading stopwatch: loading steps stamp their start and end with it.
 */
object ElapsedTime {
    /**
     * Null until the first start; getTime gives -1 then.
     */
    private var stopwatch: Stopwatch? = null

    /** Starts the stopwatch again from zero. */
    @JvmStatic
    fun start() {
        // A fresh stopwatch replaces any running one, so the time counts from this call.
        stopwatch = Stopwatch.createStarted()
    }

    /** Stops it; getTime then gives -1 until the next start. */
    @JvmStatic
    fun stop() {
        // Before any start there is nothing to reset and nothing happens.
        stopwatch?.reset()
    }

    /**
     * The milliseconds since start, or -1 whenever the stopwatch is not running, for example
     * before the first start or after stop. Log lines then show -1 instead of a time.
     */
    @JvmStatic
    fun getTime(): Long = stopwatch?.takeIf { it.isRunning }?.elapsed(TimeUnit.MILLISECONDS) ?: -1
}
