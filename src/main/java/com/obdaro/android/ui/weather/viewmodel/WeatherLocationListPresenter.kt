package com.obdaro.android.ui.weather.viewmodel

import com.ixrotor.android.mln.streams.adapter.StreamData
import com.obdaro.android.data.weather.CurrentWeatherState
import com.obdaro.android.mln.application.permission.PermissionManager
import com.obdaro.android.ui.weather.model.TutorialStreamData
import com.obdaro.mlndata.channels.PushManager
import com.obdaro.mlndata.channels.weather.WeatherContentChannel

/**
 * Keeps the user's weather locations: adds the channels the user picks (subscribed to alerts when
 * push is enabled) and makes the new one the active location, and remembers which tutorial cards
 * were dismissed.
 */
class WeatherLocationListPresenter(
    private val pushEnabled: Boolean,
    private val pushManager: PushManager,
    private val weatherState: CurrentWeatherState,
    private val viewOptions: ViewOptions,
    permissionManager: PermissionManager
) {

    /** The flags of the tutorial cards, kept across screens. */
    interface ViewOptions {
        var shouldShowAlert: Boolean
        var shouldShowLocation: Boolean
    }

    /** The screen that asks for permissions; dropped on detach so the screen can be collected. */
    private var permissionManager: PermissionManager? = permissionManager

    fun addChannel(channel: WeatherContentChannel) {
        pushManager.weatherManager.addChannel(channel, pushEnabled)
        weatherState.setChannelToActive(channel)
    }

    /** A dismissed tutorial card stays hidden from then on. */
    fun dismissData(data: StreamData) {
        when (data) {
            TutorialStreamData.INFORM_ALERTS -> viewOptions.shouldShowAlert = false
            TutorialStreamData.REQUEST_LOCATION -> viewOptions.shouldShowLocation = false
        }
    }

    fun detach() {
        permissionManager = null
    }
}
