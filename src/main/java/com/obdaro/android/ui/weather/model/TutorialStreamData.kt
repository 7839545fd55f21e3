package com.obdaro.android.ui.weather.model

import com.ixrotor.android.mln.streams.adapter.StreamData

/**
 * The tutorial cards of the weather location list: one telling about weather alerts, one asking
 * for the location permission.
 */
enum class TutorialStreamData : StreamData {
    INFORM_ALERTS,
    REQUEST_LOCATION;

    /**
     * The constant's name serves as the id, so each card always has the same id.
     */
    override fun getId(): String = name
}
