package com.obdaro.android.mln.session

import android.os.Looper
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.splash.idleUntil
import com.obdaro.android.ui.splash.view.AppLoadingActivity
import io.sentry.Sentry
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.contentserver.ContentServer

@RunWith(RobolectricTestRunner::class)
class SentryReportTest {
    private lateinit var server: ContentServer

    @Before
    fun startServer() {
        server = ContentServer.start(0)
        System.setProperty("mln.content.server", server.baseUrl())
        AppStateManager.isLoadingComplete = false
        // The Sentry client is kept once per process; this run's settings name this stand-in.
        Sentry.close()
    }

    @After
    fun stopServer() = server.stop()

    @Test
    fun aCrashReachesTheCrashReportEndpointOfTheSettingsWithTheAppsTags() {
        val loading = Robolectric.buildActivity(AppLoadingActivity::class.java).setup().get()
        idleUntil { loading.isFinishing }

        val main = Looper.getMainLooper().thread
        main.uncaughtExceptionHandler!!.uncaughtException(main, IllegalStateException("Crash under test"))

        idleUntil { server.posts.postsTo("/api/1/store/").isNotEmpty() }
        val event = server.posts.postsTo("/api/1/store/").map { it.text() }.first { it.contains("Crash under test") }
        assertTrue(event, event.contains("\"AppId\":\"1316\""))
        assertTrue(event, event.contains("\"level\":\"fatal\""))
    }
}
