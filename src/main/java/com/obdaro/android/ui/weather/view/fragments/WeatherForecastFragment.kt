/*
 * Shows the daily forecast of one weather channel in a WeatherWidget. The forecast is fetched on
 * every resume and the request is dropped on pause. The channel id comes from the arguments that
 * newInstance sets; when that id is null, the channel resolved from the weather module's state and
 * manager is used instead. Results arrive on the main thread and are drawn in the state's
 * temperature unit, and a failure is only logged.
 */
package com.obdaro.android.ui.weather.view.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.obdaro.android.mln.R
import com.obdaro.android.mln.weather.WeatherUtils
import com.obdaro.android.mln.weather.WeatherWidget
import com.obdaro.android.ui.application.ModuleManager
import com.google.common.base.Optional
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import timber.log.Timber

/** The current conditions and daily forecast of one weather channel, the user's when none is given. */
class WeatherForecastFragment : Fragment() {
    private var subscription: Subscription? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        WeatherWidget(inflater.context, R.layout.frontpage_weather_current, true)

    override fun onResume() {
        super.onResume()
        val module = ModuleManager.weatherModule
        // With no id in the arguments and no resolved channel, onResume returns before
        // subscribing, so the widget stays as it was inflated.
        val channelId = arguments?.getString(ARG_CHANNEL_ID)
            ?: WeatherUtils.resolveWeatherContentChannel(module.state, module.manager)?.channelId ?: return
        val widget = view as WeatherWidget
        subscription = module.service.getDailyForecast(channelId)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ widget.setWeather(it, module.state.temperatureUnit) },
                { Timber.w(it, "Failed to get the forecast for %s", channelId) })
    }

    override fun onPause() {
        subscription?.unsubscribe()
        super.onPause()
    }

    companion object {
        private const val ARG_CHANNEL_ID = "WeatherForecastFragment.ARG_CHANNEL_ID"

        @JvmStatic
        fun newInstance(channelId: Optional<String>): WeatherForecastFragment = WeatherForecastFragment().apply {
            arguments = Bundle().apply { putString(ARG_CHANNEL_ID, channelId.orNull()) }
        }
    }
}
