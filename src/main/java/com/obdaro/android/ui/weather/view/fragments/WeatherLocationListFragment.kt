package com.obdaro.android.ui.weather.view.fragments

import android.content.Context
import androidx.fragment.app.Fragment
import com.obdaro.android.ui.weather.viewmodel.WeatherLocationListPresenter

/**
 * The list of the user's weather locations, shown by an activity that is its Host.
 */
class WeatherLocationListFragment : Fragment() {

    /** The activity that shows this list: it owns the presenter and finds the current location. */
    interface Host {
        val presenter: WeatherLocationListPresenter

        /** A location was picked in the list. */
        fun onLocationSelected()

        fun resolveCurrentLocation()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        check(context is Host) { "Activities that use ${WeatherLocationListFragment::class.java.simpleName} must implement Host" }
    }
}
