package com.obdaro.android.mln.weather.radar

import com.obdaro.mlndata.channels.lookups.ChannelGeoLookup
import com.obdaro.mlndata.channels.weather.WeatherContentChannel
import com.obdaro.mlndata.weather.service.WeatherService
import com.obdaro.mlndata.weather.service.data.v1.CurrentCondition
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import timber.log.Timber

/**
 * Basic interactor for retrieving the current weather conditions for a given geographic location.
 */
interface ConditionsInteractor {

    /**
     * Retrieve the current conditions for a given lat-lng location, and notify the caller when the data is available
     * or when the request fails.
     * @param latitude The latitude to retrieve conditions for.
     * @param longitude The longitude to retrieve conditions for.
     * @param listener A listener to notify when the [CurrentCondition] is available from the service or when the
     * request fails.
     */
    fun getConditionsForLocation(
            latitude: Double,
            longitude: Double,
            listener: OnConditions
    )

    fun cancel()

    /**
     * OnConditions callback for when a [CurrentCondition] is available (successful service response) or when the
     * request fails.
     */
    interface OnConditions {
        // Receives null on any failure and never receives both a value and a null for the same
        // request.
        fun onConditions(conditionsData: CurrentCondition?)
    }

    /**
     * Concrete implementation of the [ConditionsInteractor] that wraps the Weather Channel services, retrieving
     * conditions dynamically for geographic coordinates.
     *
     * @param lookupService The service used for retrieving the weather channel for a particular geographic location.
     * @param weatherService The service to use to retrieve conditions for a particular weather channel.
     */
    class Impl(
            val lookupService: ChannelGeoLookup<WeatherContentChannel>,
            val weatherService: WeatherService
    ) : ConditionsInteractor {

        private var subscription: Subscription? = null

        override fun getConditionsForLocation(latitude: Double, longitude: Double, listener: OnConditions) {
            // Dropping the previous request first means a slower earlier lookup can never deliver
            // stale conditions to the listener after a newer location was asked for.
            subscription?.also {
                it.unsubscribe()
            }

            // Only the first channel found for the coordinates is used. toSingle turns an empty
            // result, or more than one emitted condition, into an error, which reaches the failure
            // branch below.
            subscription = lookupService.lookupChannelByGeo(latitude, longitude)
                    .first()
                    .flatMap { weatherService.getCurrentConditions(it.id) }
                    .toSingle()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        // Both callbacks run on the Android main thread because of observeOn, so
                        // the listener may touch views directly.
                        listener.onConditions(it)
                    }, {
                        Timber.w("Failed to get conditions for %f,%f : %s", latitude, longitude, it)
                        // A null argument always means the request failed, whether in the lookup,
                        // the conditions call or toSingle.
                        listener.onConditions(null)
                    })

        }

        /**
         * Unsubscribing stops any pending callback. The subscription is kept, so a later call
         * unsubscribes it again, which is harmless.
         */
        override fun cancel() {
            subscription?.also {
                it.unsubscribe()
            }
        }
    }
}
