package com.obdaro.android.ui.weather.model

import com.ixrotor.android.mln.streams.adapter.StreamData
import com.obdaro.mlndata.channels.weather.WeatherContentChannel

/** One weather location of the location list: the channel and why it is in the list. */
data class WeatherLocationStreamData(val channel: WeatherContentChannel, val type: Type) : StreamData {

    enum class Type {
        /** The channel found for the device's location. */
        RESOLVED,
        /** The app's default channel, shown while no location was found. */
        DEFAULT,
        /** A channel the user added. */
        MANAGED
    }

    /** The row's alert bell: hidden, or the channel's alerts on or off. */
    enum class PushState { DISABLED, ON, OFF }

    /**
     * The type is part of the id, so one channel listed both as RESOLVED and as MANAGED gets two
     * distinct ids, for example "RESOLVED:x" and "MANAGED:x".
     */
    override fun getId(): String = "${type.name}:${channel.channelId}"
}
