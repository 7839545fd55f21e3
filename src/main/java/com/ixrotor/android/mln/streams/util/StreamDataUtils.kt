package com.ixrotor.android.mln.streams.util

import com.ixrotor.android.mln.streams.adapter.StreamData

/**
 * Its member is JvmStatic, so Java callers call it as a static method.
 */
object StreamDataUtils {

    /** The side on which the item keeps stream ads away, null when it is not [StreamData.Guardable]. */
    @JvmStatic
    fun getGuardingDirection(data: StreamData): StreamData.Guardable.Direction? =
        (data as? StreamData.Guardable)?.guardingDirection
}
