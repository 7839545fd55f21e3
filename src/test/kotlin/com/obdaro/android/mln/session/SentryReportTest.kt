/*
 * Checks crash reporting. After the loading screen has run against the local content server, an
 * uncaught exception on the main thread must be posted to the server's store endpoint as a fatal
 * event tagged with the app id 1316. A second test checks that version comparison is numeric.
 */
package com.obdaro.android.mln.session

import android.os.Looper
import com.obdaro.android.mln.session.sentry.SentryManager
import com.obdaro.android.ui.splash.SampleAppRule
import com.obdaro.android.ui.splash.idleUntil
import com.obdaro.android.ui.splash.view.AppLoadingActivity
import io.sentry.Sentry
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SentryReportTest {
    @get:Rule
    val app = SampleAppRule(load = false)

    @Before
    fun closeSentry() {
        // The Sentry client is kept once per process; this run's settings name this stand-in.
        Sentry.close()
    }

    @Test
    fun aCrashReachesTheCrashReportEndpointOfTheSettingsWithTheAppsTags() {
        val loading = Robolectric.buildActivity(AppLoadingActivity::class.java).setup().get()
        // The handler read below with !! has to be installed on the main thread by the time
        // loading finishes.
        idleUntil { loading.isFinishing }

        val main = Looper.getMainLooper().thread
        // The handler is called directly rather than by throwing, so the test thread survives the
        // crash.
        main.uncaughtExceptionHandler!!.uncaughtException(main, IllegalStateException("Crash under test"))

        idleUntil { app.server.posts.postsTo("/api/1/store/").isNotEmpty() }
        // Several events may reach the endpoint, so the one carrying this test's message is
        // picked.
        val event = app.server.posts.postsTo("/api/1/store/").map { it.text() }.first { it.contains("Crash under test") }
        assertTrue(event, event.contains("\"AppId\":\"1316\""))
        assertTrue(event, event.contains("\"level\":\"fatal\""))
    }

    @Test
    fun crashReportingTakesAnAppVersionFromTheMinimumUpComparingItsNumbers() {
        // With the minimum first, 9 before 10 passes and the reverse fails; comparing the strings
        // would give the opposite, because "10" sorts before "9".
        assertTrue(SentryManager.isValidVersion("9.0.0.0", "10.0.0.0"))
        assertFalse(SentryManager.isValidVersion("10.0.0.0", "9.0.0.0"))
    }
}
