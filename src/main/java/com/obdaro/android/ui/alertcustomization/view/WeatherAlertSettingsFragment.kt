package com.obdaro.android.ui.alertcustomization.view

import android.location.Location
import android.os.Bundle
import android.view.View
import com.obdaro.android.mln.R
import com.obdaro.android.ui.application.ModuleManager
import com.obdaro.android.ui.subscription.model.PushTopicData
import com.obdaro.android.ui.weather.view.fragments.WeatherSearchFragment

/**
 * The weather alerts tab: one switch per weather channel the push manager tracks, and the channel
 * search (its toolbar item) that adds a location; the activity hears the search's results.
 */
class WeatherAlertSettingsFragment : AlertsCustomizationFragment() {

    override fun channels(): List<PushTopicData> = ModuleManager.pushModule.weatherChannelList

    override fun isSubscribed(channelId: String) = isSubscribedToWeatherChannel(requireContext(), channelId)

    override fun setSubscribed(channelId: String, subscribed: Boolean) {
        if (subscribed) subscribeToWeatherChannel(requireContext(), channelId)
        else unsubscribeFromWeatherChannel(requireContext(), channelId)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // After a recreation the restored search fragment is found by its tag, so it is not added
        // twice.
        if (searchFragment() == null) {
            childFragmentManager.beginTransaction()
                .replace(R.id.alert_search, WeatherSearchFragment.newInstance(false), WeatherSearchFragment.TAG)
                .commit()
        }
    }

    private fun searchFragment() = childFragmentManager.findFragmentByTag(WeatherSearchFragment.TAG) as? WeatherSearchFragment

    /** Closes the channel search if it is open. */
    fun popSearch() {
        // Does nothing when the search fragment is not present.
        searchFragment()?.onBackPressed()
    }

    fun refreshSearch(location: Location?) {
        // A null location is passed on as it is.
        searchFragment()?.refreshSearch(location)
    }
}
