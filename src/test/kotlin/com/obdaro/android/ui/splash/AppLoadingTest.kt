package com.obdaro.android.ui.splash

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity
import com.obdaro.android.mln.content.navigation.MlnNavUri
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.splash.view.AppLoadingActivity
import com.obdaro.android.ui.splash.view.AppLoadingErrorActivity
import com.obdaro.android.ui.utils.activity.RouterActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import stubs.contentserver.ContentServer

/** Runs the main looper until the condition holds (the loaders work on io threads). */
internal fun idleUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!condition() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
    assertTrue("timed out", condition())
}

/** Starts the content-server stand-in and points the app at it, loading not yet run; the caller stops the server. */
internal fun startTheStandIn(): ContentServer {
    val server = ContentServer.start(0)
    System.setProperty("mln.content.server", server.baseUrl())
    AppStateManager.isLoadingComplete = false
    return server
}

/** Runs loading from the loading screen to its end, as at a (re)start. */
internal fun loadTheApp() {
    AppStateManager.isLoadingComplete = false
    val loading = Robolectric.buildActivity(AppLoadingActivity::class.java).setup().get()
    idleUntil { loading.isFinishing }
}

/** Starts the content-server stand-in, points the app at it and runs loading to its end; the caller stops the server. */
internal fun startTheSampleApp(): ContentServer {
    val server = startTheStandIn()
    loadTheApp()
    return server
}

/** The sample app for each test: [properties] set and the app loaded from a started stand-in ([startTheSampleApp]; with [load] false only started, [startTheStandIn]) before it, the server stopped and the properties cleared after it. */
class SampleAppRule(private vararg val properties: Pair<String, String>, private val load: Boolean = true) : ExternalResource() {
    lateinit var server: ContentServer

    override fun before() {
        properties.forEach { (name, value) -> System.setProperty(name, value) }
        server = if (load) startTheSampleApp() else startTheStandIn()
    }

    override fun after() {
        server.stop()
        properties.forEach { System.clearProperty(it.first) }
    }
}

/** Opens the category viewer on a page, as a page's nav link does. */
internal fun openCategoryPage(category: String, subcategory: String): ViewCategoryActivity {
    val intent = Intent(RuntimeEnvironment.getApplication(), ViewCategoryActivity::class.java)
        .putExtra(ViewCategoryActivity.EXTRA_TARGET_URI, MlnNavUri(category, subcategory))
    return Robolectric.buildActivity(ViewCategoryActivity::class.java, intent).setup().get()
}

@RunWith(RobolectricTestRunner::class)
class AppLoadingTest {
    @get:Rule
    val app = SampleAppRule(load = false)

    @Test
    fun theLauncherLoadsTheSampleAppAndTheLoadingScreenFinishes() {
        val router = Robolectric.buildActivity(RouterActivity::class.java).setup().get()
        val loadingIntent = shadowOf(router).nextStartedActivity
        assertEquals(AppLoadingActivity::class.java.name, loadingIntent.component!!.className)

        val loading = Robolectric.buildActivity(AppLoadingActivity::class.java, loadingIntent).setup().get()
        idleUntil { loading.isFinishing }

        assertTrue(AppStateManager.isLoadingComplete)
        val settings = AppStateManager.appData.settings
        assertEquals("Sample News", settings.getSettingForKey("name").get())
        val categories = AppStateManager.appData.content.categories.map { it.name }
        assertTrue(categories.toString(), categories.containsAll(listOf("News", "Weather")))
        assertTrue(AppStateManager.articleTemplate != null)
    }

    /** Loading with the stand-in stopped: the loading screen's controller and the error screen that it opened. */
    private fun failTheLoad(): Pair<ActivityController<AppLoadingActivity>, AppLoadingErrorActivity> {
        app.server.stop()
        val controller = Robolectric.buildActivity(AppLoadingActivity::class.java).setup()
        idleUntil { shadowOf(controller.get()).peekNextStartedActivity() != null }
        val errorIntent = shadowOf(controller.get()).nextStartedActivity
        assertEquals(AppLoadingErrorActivity::class.java.name, errorIntent.component!!.className)
        return controller to Robolectric.buildActivity(AppLoadingErrorActivity::class.java, errorIntent).setup().get()
    }

    @Test
    fun aServerThatIsDownShowsTheErrorScreenAndRetryLoadsAgain() {
        val (controller, error) = failTheLoad()
        val loading = controller.get()
        assertFalse(AppStateManager.isLoadingComplete)

        assertTrue(error.findViewById<TextView>(com.obdaro.android.mln.R.id.debug_text).text.contains("failed"))
        // Retry closes the error screen; the loading screen resumes and loads again.
        app.server = startTheStandIn()
        error.findViewById<View>(com.obdaro.android.mln.R.id.retry_button).performClick()
        assertTrue(error.isFinishing)
        controller.pause().resume()
        idleUntil { loading.isFinishing }
        assertTrue(AppStateManager.isLoadingComplete)
    }

    @Test
    fun aLongPressOnTheErrorIconShowsReportIssueWhichMailsTheErrorText() {
        val (controller, error) = failTheLoad()
        val report = error.findViewById<View>(com.obdaro.android.mln.R.id.report_issue_button)
        assertEquals(View.GONE, report.visibility)

        error.findViewById<View>(com.obdaro.android.mln.R.id.wifi_icon).performLongClick()
        assertEquals(View.VISIBLE, report.visibility)
        report.performClick()
        val chooser = shadowOf(error).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val errorText = error.findViewById<TextView>(com.obdaro.android.mln.R.id.debug_text).text.toString()
        assertTrue(errorText.contains("failed"))
        assertEquals(errorText, mail.getStringExtra(Intent.EXTRA_TEXT))

        // From the third failure on, Report issue shows without the long press.
        var next = error
        repeat(2) {
            next.findViewById<View>(com.obdaro.android.mln.R.id.retry_button).performClick()
            controller.pause().resume()
            idleUntil { shadowOf(controller.get()).peekNextStartedActivity() != null }
            next = Robolectric.buildActivity(AppLoadingErrorActivity::class.java, shadowOf(controller.get()).nextStartedActivity).setup().get()
        }
        assertEquals(View.VISIBLE, next.findViewById<View>(com.obdaro.android.mln.R.id.report_issue_button).visibility)
    }
}
