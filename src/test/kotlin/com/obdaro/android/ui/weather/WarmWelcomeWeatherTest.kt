/*
 * Runs the welcome activity with its weather extra and checks that the chosen location and alert
 * setting are applied when Done is pressed. The location button first shows "Springfield, IL". The
 * test then turns the alert switch off, picks Chicago through the page's search view and presses
 * Done. Afterwards the push weather manager must hold "wx-chicago" unsubscribed, and the weather
 * module's state must name it as the user-activated channel. The shared preferences must also
 * record that the user was prompted for weather.
 */
package com.obdaro.android.ui.weather

import android.content.Intent
import android.os.Looper
import android.widget.Button
import androidx.appcompat.widget.SwitchCompat
import com.obdaro.android.mln.R
import com.obdaro.android.mln.app.activity.WarmWelcomeActivity
import com.obdaro.android.mln.application.Persistence
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.application.ModuleManager
import com.obdaro.android.ui.splash.SampleAppRule
import com.obdaro.android.ui.splash.idleUntil
import com.obdaro.android.ui.weather.view.WeatherSearchCompleteView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The welcome wizard's weather page: the location and alert choice are applied on Done. */
@RunWith(RobolectricTestRunner::class)
class WarmWelcomeWeatherTest {
    @get:Rule
    val app = SampleAppRule()

    @Test
    fun theChosenLocationAndAlertsAreAppliedOnDone() {
        val intent = Intent(RuntimeEnvironment.getApplication(), WarmWelcomeActivity::class.java)
            .putExtra(WarmWelcomeActivity.EXTRA_WELCOME_WEATHER, true)
        val activity = Robolectric.buildActivity(WarmWelcomeActivity::class.java, intent).setup().get()
        // Lets the work posted during setup finish, so the button shows the initial location
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        val location = activity.findViewById<Button>(R.id.alert_location_button)
        assertEquals("Springfield, IL", location.text.toString())

        // Alerts off, and Chicago picked in the page's search.
        activity.findViewById<SwitchCompat>(R.id.weather_switch).performClick()
        location.performClick()
        val search = activity.findViewById<WeatherSearchCompleteView>(R.id.search_view)
        search.setText("Chicago")
        // The search results arrive later, so the click waits until the adapter has at least one
        // result.
        idleUntil { search.adapter.count > 0 }
        // Calls the listener directly with null parent and view, and position 0, the first result.
        search.onItemClickListener.onItemClick(null, null, 0, 0L)
        assertEquals("Chicago, IL", location.text.toString())

        activity.findViewById<Button>(R.id.welcome_done_button).performClick()
        // Finishing is checked right after the click with no idling, so Done must apply the
        // choices and finish within the click.
        assertTrue(activity.isFinishing)
        val chicago = ModuleManager.pushModule.pushManager.weatherManager.getSubscription("wx-chicago")!!
        // The switch was turned off, so the chosen location exists as a subscription but is not
        // subscribed.
        assertEquals(false, chicago.isSubscribed)
        assertEquals("wx-chicago", ModuleManager.weatherModule.state.userActivatedChannelId.orNull())
        assertTrue(Persistence.wasUserPromptedForWeather(AppStateManager.getSharedPreferences(activity)))
    }
}
