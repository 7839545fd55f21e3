/*
 * Decorates another CurrentWeatherState: reads go straight to the wrapped state, and each setter
 * writes through and then pushes this wrapper into a BehaviorSubject, so a new subscriber gets the
 * latest state at once. Writing to the wrapped state directly emits nothing.
 */
package com.obdaro.android.data.weather

import com.obdaro.mlndata.channels.weather.WeatherContentChannel
import com.obdaro.mlndata.weather.service.WeatherService
import com.google.common.base.Optional
import rx.Observable
import rx.subjects.BehaviorSubject
import rx.subjects.SerializedSubject

/**
 * A [CurrentWeatherState] that announces its changes: [changes] emits the state on subscription
 * and after every change made through it.
 */
class ObservableWeatherState private constructor(private val state: CurrentWeatherState) : CurrentWeatherState {

    /**
     * Serialized so onNext calls from several threads are not interleaved; the first value is the
     * wrapped state, later ones this wrapper.
     */
    private val subject = SerializedSubject(BehaviorSubject.create<CurrentWeatherState>(state))

    val changes: Observable<CurrentWeatherState>
        get() = subject.asObservable()

    /** The channel found for the device's location; setting it stores it in the wrapped state. */
    var resolvedLocationChannel: WeatherContentChannel?
        @JvmName("getResolvedLocationChannelOrNull")
        get() = state.resolvedLocationChannel.orNull()
        @JvmName("setResolvedLocationChannelOrNull")
        set(value) {
            // A null is ignored, so the stored channel can't be cleared here and nothing is
            // emitted.
            if (value != null) {
                setResolvedLocationChannel(value)
            }
        }

    override fun getUserActivatedChannelId(): Optional<String> = state.userActivatedChannelId

    override fun activateResolvedLocationChannel() {
        state.activateResolvedLocationChannel()
        changed()
    }

    override fun setChannelToActive(channel: WeatherContentChannel) {
        state.setChannelToActive(channel)
        changed()
    }

    override fun getDefaultChannel(): WeatherContentChannel = state.defaultChannel

    override fun getResolvedLocationChannel(): Optional<WeatherContentChannel> = state.resolvedLocationChannel

    override fun setResolvedLocationChannel(channel: WeatherContentChannel) {
        state.setResolvedLocationChannel(channel)
        changed()
    }

    override fun getTemperatureUnit(): WeatherService.Units = state.temperatureUnit

    override fun setTemperatureUnit(units: WeatherService.Units) {
        state.temperatureUnit = units
        changed()
    }

    private fun changed() {
        // Emits the wrapper, not the wrapped state, so changes subscribers make through it are
        // announced too.
        subject.onNext(this)
    }

    companion object {
        /**
         * An existing wrapper is returned as is, so wrapping twice never nests two subjects.
         */
        @JvmStatic
        fun wrap(state: CurrentWeatherState): ObservableWeatherState =
            state as? ObservableWeatherState ?: ObservableWeatherState(state)
    }
}
