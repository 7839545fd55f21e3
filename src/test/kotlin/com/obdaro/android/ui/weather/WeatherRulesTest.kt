/*
 * Checks three rules under the weather screens without opening any activity. WeatherSearchAdapter
 * must choose between its default channels and a lookup. WeatherLocationListPresenter must keep
 * the user's channels in order through add, move and remove. WeatherAlertConditionsInteractor must
 * turn the service's current conditions into a rounded temperature per unit. The search test
 * records each name given to a ChannelNameLookup lambda. The presenter test starts the sample app
 * for its real state and managers, and stops the server in finally. The temperature test overrides
 * WeatherService so that it answers with JSON built from a captured variable.
 */
package com.obdaro.android.ui.weather

import com.obdaro.android.domain.WeatherAlertConditionsInteractor
import com.obdaro.android.domain.WeatherAlertConditionsInteractor.AlertConditions
import com.obdaro.android.mln.application.permission.PermissionManager
import com.obdaro.android.ui.application.ModuleManager
import com.obdaro.android.ui.splash.idleUntil
import com.obdaro.android.ui.splash.startTheSampleApp
import com.obdaro.android.ui.weather.adapter.WeatherSearchAdapter
import com.obdaro.android.ui.weather.model.WeatherLocationStreamData
import com.obdaro.android.ui.weather.viewmodel.WeatherLocationListPresenter
import com.obdaro.mlndata.channels.lookups.ChannelNameLookup
import com.obdaro.mlndata.channels.weather.WeatherContentChannel
import com.obdaro.mlndata.network.util.OkUtil
import com.obdaro.mlndata.weather.service.WeatherService
import com.obdaro.mlndata.weather.service.data.v1.Alert
import com.obdaro.mlndata.weather.service.data.v1.CurrentCondition
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rx.Observable
import java.io.IOException

/** The rules the weather screens rest on: the location search, the order of the user's locations, the shown unit. */
@RunWith(RobolectricTestRunner::class)
class WeatherRulesTest {
    /**
     * The name defaults to the id, so the order checks can compare channel ids alone.
     */
    private fun channel(id: String, name: String = id) = WeatherContentChannel(id, name, true, null, 0.0, 0.0)

    @Test
    fun anEmptiedOrShortSearchShowsTheDefaultsAndALongerOneLooksUp() {
        val asked = mutableListOf<String>()
        // Records each name that reaches the lookup and fails "Nowhere" with an IOException. This
        // lets the test see which inputs were looked up and what a failed lookup shows.
        val adapter = WeatherSearchAdapter(ChannelNameLookup { name ->
            asked += name
            if (name == "Nowhere") Observable.error(IOException("offline")) else Observable.just(channel("wx-chicago", "Chicago, IL"))
        })
        adapter.setDefaultChannels(listOf(channel("wx-springfield", "Springfield, IL")))
        // Filtering completes through the listener, which sets done. The shown names are read from
        // the adapter only after that, and an item with a null name is dropped by mapNotNull.
        fun search(text: String?): List<String> {
            var done = false
            adapter.filter.filter(text) { done = true }
            idleUntil { done }
            return (0 until adapter.count).mapNotNull { (adapter.getItem(it) as WeatherContentChannel).name }
        }
        assertEquals(listOf("Chicago, IL"), search("Chicago"))
        // The field filters with null once emptied; that and a text under three characters show the defaults.
        for (text in listOf(null, "", "Ch")) assertEquals(listOf("Springfield, IL"), search(text))
        // A failed lookup shows an empty list, not the defaults.
        assertEquals(emptyList<String>(), search("Nowhere"))
        // Only "Chicago" and "Nowhere" reached the lookup: null, "" and "Ch" were answered from
        // the defaults without a call.
        assertEquals(listOf("Chicago", "Nowhere"), asked)
    }

    @Test
    fun theUserLocationsKeepTheirOrderThroughAddMoveAndRemove() {
        // The presenter takes the weather state and push manager from ModuleManager after the
        // sample app is started. The finally block stops the server even when an assertion fails.
        val server = startTheSampleApp()
        try {
            val state = ModuleManager.weatherModule.state
            val pushManager = ModuleManager.pushModule.pushManager
            // The first argument is false. Both alert and location view options start false, and
            // the permission manager reports no request in progress and ignores requests.
            val presenter = WeatherLocationListPresenter(false, pushManager, state,
                object : WeatherLocationListPresenter.ViewOptions {
                    override var shouldShowAlert = false
                    override var shouldShowLocation = false
                },
                object : PermissionManager {
                    override fun isRequesting(listener: PermissionManager.OnPermissionStatusListener) = false
                    override fun requestPermission(permission: PermissionManager.Permission, listener: PermissionManager.OnPermissionStatusListener) = Unit
                })
            // Every stream item is cast to WeatherLocationStreamData, so an item of any other type
            // makes the cast throw.
            fun order() = presenter.streamItems().map { (it as WeatherLocationStreamData).channel.channelId }
            // wx-a is added a second time, at the end, to check how a duplicate is handled.
            listOf("wx-a", "wx-b", "wx-c", "wx-a").forEach { presenter.addChannel(channel(it)) }
            // The default location leads; a location added again keeps its place and becomes the active one.
            assertEquals(listOf("wx-springfield", "wx-a", "wx-b", "wx-c"), order())
            assertEquals("wx-a", state.userActivatedChannelId.orNull())
            // Dragged down, a location takes the target's place; the default location is not the user's to move.
            assertTrue(presenter.moveChannel("wx-a", "wx-c"))
            // Gives false: the target is the default location, so nothing moves.
            assertFalse(presenter.moveChannel("wx-b", "wx-springfield"))
            assertEquals(listOf("wx-springfield", "wx-b", "wx-c", "wx-a"), order())
            // Removing the active location makes the located (here the default) one active.
            presenter.removeChannel("wx-a")
            assertEquals(listOf("wx-springfield", "wx-b", "wx-c"), order())
            // With the active wx-a removed, no user-activated channel id remains.
            assertNull(state.userActivatedChannelId.orNull())
        } finally {
            server.stop()
        }
    }

    @Test
    fun theShownTemperatureIsTheServiceValueOfTheUnitRounded() {
        var temperature = ""
        // The constructor gets a null first argument and a loopback base URL. Both fetches used
        // here are overridden to answer locally.
        val service = object : WeatherService(null, "1316", "http://127.0.0.1") {
            // Reads temperature each time this method is called, so each call to shown sees the
            // JSON that was set just before it.
            override fun getCurrentConditions(channelId: String) = Observable.just(OkUtil.gson().fromJson(
                """{"timestamp": {"epoch": 1}, "conditions": {"label": "Sunny", "icon": {"url": "u"}}, "temperature": $temperature}""",
                CurrentCondition::class.java))
            // No alerts: Observable.empty completes without emitting any item.
            override fun getAlertsForChannel(channelId: String) = Observable.empty<Alert>()
        }
        fun shown(json: String): AlertConditions {
            temperature = json
            var result: AlertConditions? = null
            // Builds a new interactor per call. The callback stores its result, and idleUntil
            // waits for it before returning.
            WeatherAlertConditionsInteractor.Impl(service).requestAlertConditions("wx-a", object : WeatherAlertConditionsInteractor.OnAlertConditions {
                override fun onAlertConditions(alertConditions: AlertConditions) { result = alertConditions }
            })
            idleUntil { result != null }
            return result!!
        }
        val result = shown("""{"fahrenheitTemp": 71.5, "celsiusTemp": 21.94}""") as AlertConditions.Result
        // Rounding works as follows: 71.5 becomes 72 for IMPERIAL and 21.94 becomes 22 for METRIC.
        assertEquals(72, result.getTemp(WeatherService.Units.IMPERIAL))
        assertEquals(22, result.getTemp(WeatherService.Units.METRIC))
        // Without the value in either unit, nothing half is shown.
        assertTrue(shown("""{"fahrenheitTemp": 71.5}""") is AlertConditions.ServiceError)
    }
}
