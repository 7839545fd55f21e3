package com.obdaro.android.ui.weather.viewmodel

import com.ixrotor.android.mln.streams.adapter.StreamData
import com.obdaro.android.data.weather.CurrentWeatherState
import com.obdaro.android.data.weather.ObservableWeatherState
import com.obdaro.android.mln.application.permission.PermissionManager
import com.obdaro.android.ui.weather.model.TutorialStreamData
import com.obdaro.android.ui.weather.model.WeatherLocationStreamData
import com.obdaro.android.ui.weather.model.WeatherLocationStreamData.Type
import com.obdaro.mlndata.channels.PushManager
import com.obdaro.mlndata.channels.weather.WeatherContentChannel
import com.obdaro.mlndata.weather.service.WeatherService
import rx.Observable
import rx.subjects.BehaviorSubject

/**
 * Keeps the user's weather locations: adds the channels the user picks (subscribed to alerts when
 * push is enabled) and makes the new one the active location, removes and reorders them, sets the
 * temperature unit, and remembers which tutorial cards were dismissed. The locations are the push
 * manager's weather channels, which it saves; the selection and the unit are the weather state's.
 */
class WeatherLocationListPresenter(
    val pushEnabled: Boolean,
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

    /**
     * Seeded with a value, so each subscriber to items gets the current list at once.
     */
    private val edits = BehaviorSubject.create(Unit)

    private val manager
        get() = pushManager.weatherManager

    /** The list's items now and after every change: tutorial cards, the located or default location, the user's. */
    val items: Observable<List<StreamData>>
        get() = Observable.merge(edits, (weatherState as? ObservableWeatherState)?.changes?.map { } ?: Observable.empty())
            .map { streamItems() }

    val units: WeatherService.Units
        get() = weatherState.temperatureUnit

    /**
     * For example, with push enabled, nothing resolved and both flags set, the list is
     * INFORM_ALERTS, REQUEST_LOCATION, the default location, then the user's locations in their
     * saved order.
     */
    fun streamItems(): List<StreamData> {
        val resolved = weatherState.resolvedLocationChannel.orNull()
        val tutorials = listOfNotNull(
            TutorialStreamData.INFORM_ALERTS.takeIf { pushEnabled && viewOptions.shouldShowAlert },
            TutorialStreamData.REQUEST_LOCATION.takeIf { resolved == null && viewOptions.shouldShowLocation }
        )
        val first = if (resolved != null) WeatherLocationStreamData(resolved, Type.RESOLVED)
                    else WeatherLocationStreamData(weatherState.defaultChannel, Type.DEFAULT)
        return tutorials + first + manager.allSubscriptions.map { WeatherLocationStreamData(it.channel, Type.MANAGED) }
    }

    /** The user's pick is selected; without one, the located (or default) location is. */
    fun isSelected(data: WeatherLocationStreamData): Boolean {
        val active = weatherState.userActivatedChannelId.orNull()
        // A channel that is both resolved and managed is selected only in its MANAGED row.
        return if (data.type == Type.MANAGED) active == data.channel.channelId else active == null
    }

    fun select(data: WeatherLocationStreamData) {
        if (data.type == Type.MANAGED) weatherState.setChannelToActive(data.channel)
        else weatherState.activateResolvedLocationChannel()
    }

    fun isSubscribed(channelId: String): Boolean = manager.getSubscription(channelId)?.isSubscribed == true

    fun addChannel(channel: WeatherContentChannel) {
        // A channel already in the list keeps its place and its alerts.
        if (!manager.isTrackingChannel(channel.channelId)) {
            manager.addChannel(channel, pushEnabled)
        }
        weatherState.setChannelToActive(channel)
        edits.onNext(Unit)
    }

    /** Removing the selected location selects the located (or default) one. */
    fun removeChannel(channelId: String) {
        manager.removeChannel(channelId)
        if (weatherState.userActivatedChannelId.orNull() == channelId) {
            weatherState.activateResolvedLocationChannel()
        }
        edits.onNext(Unit)
    }

    /** The location [fromId] takes the place of [toId]; false when either is not the user's. */
    fun moveChannel(fromId: String, toId: String): Boolean {
        // The index is into the user's locations alone. It never counts tutorial cards or the
        // first row.
        val toIndex = manager.allSubscriptions.indexOfFirst { it.channel.channelId == toId }
        if (toIndex < 0 || !manager.isTrackingChannel(fromId)) return false
        manager.moveChannel(fromId, toIndex)
        edits.onNext(Unit)
        return true
    }

    fun setUnits(units: WeatherService.Units) {
        weatherState.temperatureUnit = units
        edits.onNext(Unit)
    }

    /** Accepting the location card asks for the location permission; accepting another card dismisses it. */
    fun acceptData(data: StreamData, listener: PermissionManager.OnPermissionStatusListener) {
        val permissions = permissionManager
        if (data == TutorialStreamData.REQUEST_LOCATION && permissions != null) {
            // No second request is made while one is pending for this listener.
            if (!permissions.isRequesting(listener)) {
                permissions.requestPermission(PermissionManager.Permission.LOCATION, listener)
            }
        } else {
            dismissData(data)
        }
    }

    /** A dismissed tutorial card stays hidden from then on. */
    fun dismissData(data: StreamData) {
        // Other data sets no flag, but the list is still re-emitted.
        when (data) {
            TutorialStreamData.INFORM_ALERTS -> viewOptions.shouldShowAlert = false
            TutorialStreamData.REQUEST_LOCATION -> viewOptions.shouldShowLocation = false
        }
        edits.onNext(Unit)
    }

    fun detach() {
        permissionManager = null
    }
}
