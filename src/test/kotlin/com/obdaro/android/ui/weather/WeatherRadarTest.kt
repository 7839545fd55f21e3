/*
 * Checks the weather pages of the category viewer and the radar plumbing against the content
 * server, with Play Services shadowed as available. The radar and forecast pages open through
 * openCategoryPage. WeatherRadarPresenter is driven with a capturing view to see which channel
 * centre it resolves, and WeatherFragmentActivity is built for the radar feature. The radar
 * provider is loaded from a hand-made settings source, and a tile is fetched through the app's
 * HTTP client. One test changes the weather module's shared state step by step and reads the
 * centre after each change, so the order of its steps matters.
 */
package com.obdaro.android.ui.weather

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.obdaro.android.ShadowPlayServices
import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.fragment.WeatherRadarFragment
import com.obdaro.android.mln.app.presenter.WeatherRadarPresenter
import com.obdaro.android.mln.app.ui.radar.layers.WundergroundTileProvider
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.application.ModuleManager
import com.obdaro.android.ui.splash.SampleAppRule
import com.obdaro.android.ui.splash.idleUntil
import com.obdaro.android.ui.splash.openCategoryPage
import com.obdaro.android.ui.splash.view.AppLoadingActivity
import com.obdaro.android.mln.weather.radar.RadarProvider
import com.obdaro.android.mln.weather.radar.twc.TwcRadarFragment
import com.obdaro.android.ui.weather.view.activities.WeatherFragmentActivity
import com.obdaro.android.ui.weather.view.fragments.WeatherForecastFragment
import com.obdaro.mlndata.channels.weather.WeatherContentChannel
import com.obdaro.mlndata.content.SettingRetriever
import com.google.common.base.Optional
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rx.functions.Func1

/** The weather pages in the category viewer (radar: the channel it centres on, its images from the stand-in; forecast). */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPlayServices::class], instrumentedPackages = ["com.obdaro.android.tools.data"])
class WeatherRadarTest {
    /**
     * The property is set before the app loads and cleared after each test; load keeps its default
     * of true, so every test starts with loading finished.
     */
    @get:Rule
    val app = SampleAppRule(ShadowPlayServices.PROPERTY to "available")

    /**
     * Depth-first flattening, each parent before its children, as in BannerTest.
     */
    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /** The map centre that the presenter gives its view, else the error that it shows. */
    private fun centre(presenter: WeatherRadarPresenter): Any? {
        // The result is Any? because either a latitude-longitude Pair or an error String is
        // stored; a later callback overwrites an earlier one.
        var centre: Any? = null
        presenter.attachView(object : WeatherRadarPresenter.View {
            override fun setMapLocation(latitude: Double, longitude: Double) { centre = latitude to longitude }
            override fun showError(errorMessage: String) { centre = errorMessage }
        })
        // The result is read as soon as loadRadar returns, so only callbacks it makes
        // synchronously count, and the result is null if it calls neither.
        presenter.loadRadar()
        return centre
    }

    @Test
    fun theRadarPageOpensOnTheActiveChannelWithTheSevereLayer() {
        val activity = openCategoryPage("weather", "weather-radar")
        // visibleFragment is a Guava Optional; orNull() lets the wait poll before any fragment is
        // showing.
        idleUntil { activity.visibleFragment.orNull() is WeatherRadarFragment }
        val radar = activity.visibleFragment.get().view!!
        val severe = radar.findViewById<TextView>(R.id.severe_weather_button)
        assertEquals("Severe", severe.text.toString())
        severe.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // After the click, selection shows as a background: Severe has one and the radar button
        // has none.
        assertNotNull(severe.background)
        assertNull(radar.findViewById<View>(R.id.radar_button).background)

        // The page follows the weather state: the default channel, then the user's pick.
        val module = ModuleManager.weatherModule
        // A presenter built on the module state centres on the default channel's coordinates as
        // the server supplies them.
        assertEquals(39.7817 to -89.6501, centre(WeatherRadarPresenter(module.state, AppStateManager.appId, module.manager)))
        val chicago = WeatherContentChannel("wx-chicago", "Chicago, IL", true, null, 41.8781, -87.6298)
        // Chicago is registered with the push weather manager before it is activated, so the
        // manager holds it when the presenter resolves the state.
        ModuleManager.pushModule.pushManager.weatherManager.addChannel(chicago, false)
        module.state.setChannelToActive(chicago)
        assertEquals(41.8781 to -87.6298, centre(WeatherRadarPresenter(module.state, AppStateManager.appId, module.manager)))
        // A pinned channel wins over the state.
        module.state.activateResolvedLocationChannel()
        // This presenter takes the channel id instead of the state, so it still centres on Chicago
        // after the state changes.
        assertEquals(41.8781 to -87.6298, centre(WeatherRadarPresenter("wx-chicago", AppStateManager.appId, module.manager)))
        // A state whose channel the manager does not hold resolves none: the page shows an error.
        module.state.setChannelToActive(WeatherContentChannel("wx-peoria", "Peoria, IL", true, null, 40.6936, -89.589))
        // Peoria is activated but never added to the manager.
        assertEquals("No weather location to show on the radar", centre(WeatherRadarPresenter(module.state, AppStateManager.appId, module.manager)))
    }

    @Test
    fun theForecastPageShowsTheActiveChannelsForecast() {
        val activity = openCategoryPage("weather", "forecast")
        idleUntil { activity.visibleFragment.orNull() is WeatherForecastFragment }
        // Because texts is a lambda, each call re-reads the current fragment view while the
        // forecast loads asynchronously.
        val texts = { views(activity.visibleFragment.get().view!!).mapNotNull { (it as? TextView)?.text?.toString() } }
        idleUntil { "High: 45°" in texts() }
        assertTrue("Springfield" in texts())
    }

    @Test
    fun aPagesRadarLinkOpensTheProvidersRadar() {
        val intent = WeatherFragmentActivity.newIntent(RuntimeEnvironment.getApplication(), WeatherFragmentActivity.Feature.RADAR, "wx-chicago")
        val activity = Robolectric.buildActivity(WeatherFragmentActivity::class.java, intent).setup().get()
        // Without a WEATHER_PROVIDER_CONFIG setting the provider is WSI's.
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fragment_container) is TwcRadarFragment)
    }

    @Test
    fun aBaronsConfigWithoutItsKeysFallsBackToTheWsiRadar() {
        val settings = object : SettingRetriever {
            // Only WEATHER_PROVIDER_CONFIG answers, with a JSON config naming the provider and no
            // keys; every other key is absent.
            override fun getSettingForKey(key: String) =
                Optional.fromNullable("{\"provider\": \"BARON\"}".takeIf { key == "WEATHER_PROVIDER_CONFIG" })
            // The mapping overload goes through transform, so an absent key stays absent and the
            // mapper never runs.
            override fun <T> getSettingForKey(key: String, mapper: Func1<String, T>) = getSettingForKey(key).transform { mapper.call(it) }
        }
        val module = ModuleManager.weatherModule
        // toBlocking().single() waits for the loader's one result, which is applied to an
        // AppLoadingActivity that is built but never taken through its lifecycle.
        RadarProvider.Loader.loadProvider(AppStateManager.networkService, settings, module).toBlocking().single()
            .applyResult(Robolectric.buildActivity(AppLoadingActivity::class.java).get())
        assertTrue(module.radarProvider is RadarProvider.Wsi)
    }

    @Test
    fun radarTilesComeFromTheAddressOfTheSettings() {
        // The third argument leads the path: (8, 12, 5) gives /radar/tiles/5/8/12.png, and
        // startsWith leaves room for whatever follows.
        val tile = WundergroundTileProvider().getTileUrl(8, 12, 5).toString()
        assertTrue(tile, tile.startsWith(app.server.baseUrl() + "/radar/tiles/5/8/12.png"))
        // The request goes through the app's own HTTP client to the server base URL, and use
        // closes the response after the checks.
        AppStateManager.httpClient.newCall(Request.Builder().url(tile).build()).execute().use {
            assertEquals(200, it.code)
            assertEquals("image/png", it.header("Content-Type"))
        }
    }
}
