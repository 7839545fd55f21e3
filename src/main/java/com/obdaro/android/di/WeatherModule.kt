/*
 * Holds weather channel discovery, the weather service and an observable wrap of the current
 * weather state, and turns a device location into a weather channel. Instances are built lazily
 * through create. The radar provider is set later, when RadarProviderApplier is applied on the
 * loading activity, so it must not be read before that. The channel list itself lives in the push
 * module's push manager.
 */
package com.obdaro.android.di

import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.location.Location
import com.obdaro.android.data.weather.CurrentWeatherState
import com.obdaro.android.data.weather.ObservableWeatherState
import com.obdaro.android.domain.loading.LoadingResult
import com.obdaro.android.mln.weather.radar.RadarProvider
import com.obdaro.android.ui.application.ModuleManager
import com.obdaro.android.ui.splash.view.AppLoadingActivity
import com.obdaro.mlndata.channels.ChannelManager
import com.obdaro.mlndata.channels.weather.WeatherChannelDiscovery
import com.obdaro.mlndata.channels.weather.WeatherContentChannel
import com.obdaro.mlndata.weather.service.WeatherService
import rx.Observable
import rx.functions.Func1
import rx.schedulers.Schedulers
import timber.log.Timber

class WeatherModule protected constructor(
    val discovery: WeatherChannelDiscovery,
    val service: WeatherService,
    state: CurrentWeatherState,
    val isWeatherAlertsEnabled: Boolean,
    val isWeatherContentPresent: Boolean
) {

    /**
     * Reading this before RadarProviderApplier has run throws, since a lateinit property has no
     * value until then.
     */
    lateinit var radarProvider: RadarProvider
        private set
    val state: ObservableWeatherState

    /** The user's weather channels; the push module's push manager keeps them. */
    val manager: ChannelManager.Mutable<WeatherContentChannel>
        get() = ModuleManager.pushModule.pushManager.weatherManager

    /**
     * Tries reverse geocoding first; if that yields no address or throws, it asks discovery by raw
     * coordinates. With an address, it looks up channels by postal code instead. The whole lookup
     * is deferred until subscription and runs on the IO scheduler, since Geocoder lookups may
     * block.
     */
    fun searchByGeo(location: Location, context: Context): Observable<WeatherContentChannel> {
        val geocoder = Geocoder(context)
        return Observable.defer {
            var addressLookup: Address? = null
            try {
                addressLookup = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1)?.firstOrNull()
            } catch (e: Exception) {
                Timber.w("Failed to get location from Geocoder.")
            }
            if (addressLookup == null) {
                return@defer discovery.lookupChannelByGeo(location.getLatitude(), location.getLongitude())
            } else {
                val address = addressLookup
                // cache lets both the locality filter and the take(1) fallback reuse one lookup
                // result instead of querying discovery twice.
                val discover = discovery.lookupChannelByName(address.postalCode).cache()
                // Prefer a channel named after the locality, otherwise fall back to the first result
                return@defer discover.publish(Func1<Observable<WeatherContentChannel>, Observable<WeatherContentChannel>> { discoveredChannel: Observable<WeatherContentChannel> ->
                    discoveredChannel
                        .filter { weatherContentChannel: WeatherContentChannel -> weatherContentChannel.name?.lowercase()?.contains(address.locality?.lowercase() ?: return@filter false) == true }
                        .switchIfEmpty(discover.take(1))
                })
            }
        }.subscribeOn(Schedulers.io())
    }

    internal class RadarProviderApplier(private val module: WeatherModule, private val provider: RadarProvider) :
        LoadingResult.Applier {
        override fun applyLoadingResult(activity: AppLoadingActivity) {
            module.radarProvider = this.provider
        }
    }

    companion object {
        @JvmStatic
        fun create(
            discovery: WeatherChannelDiscovery,
            service: WeatherService,
            state: CurrentWeatherState,
            weatherPushEnabled: Boolean,
            isWeatherContentPresent: Boolean
        ): Observable<WeatherModule> {
            // defer builds a fresh module for each subscription rather than once when create is
            // called.
            return Observable.defer { Observable.just(WeatherModule(discovery, service, state, weatherPushEnabled, isWeatherContentPresent)) }
        }
    }

    init {
        // The constructor parameter is not itself a property, so it is wrapped here to fill state.
        this.state = ObservableWeatherState.wrap(state)
    }
}
