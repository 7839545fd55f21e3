/*
 * Checks the loaders that run after settings and content by watching the loading screen. The
 * sample app launches without an update dialog and caches its branding images afterwards. A
 * different app id makes the update check show a dialog that holds the launch until it is
 * dismissed. A Timber tree records log lines whose order shows each loader ran between the
 * settings and the end of loading.
 */
package com.obdaro.android.ui.splash

import android.content.DialogInterface
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.splash.view.AppLoadingActivity
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAlertDialog
import timber.log.Timber

/** The loaders after settings and content: branding images, update check, home screen, reveal, in the older chain's order. */
@RunWith(RobolectricTestRunner::class)
class LoadingChainTest {
    @get:Rule
    val app = SampleAppRule(load = false)

    /**
     * The app id is global state, so it is set back to 1316 after every test, including the one
     * that switches to 1318.
     */
    @After
    fun restoreTheSampleAppId() = AppStateManager.setAppId(RuntimeEnvironment.getApplication(), "1316")

    @Test
    fun theSampleAppCachesItsBrandingImagesAndLaunchesWithoutAnUpdateDialog() {
        val loading = Robolectric.buildActivity(AppLoadingActivity::class.java).setup().get()
        idleUntil { loading.isFinishing }
        // No alert dialog at all may have been shown during the sample app's launch.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        // The branding images are refreshed in the background, not waited for by the launch.
        idleUntil { AppStateManager.coreImageUtils.hasCachedTablet() && AppStateManager.coreImageUtils.hasCachedSplash() }
    }

    @Test
    fun aNewerVersionOnTheUpdateServiceHoldsTheLaunchBehindTheUpdateDialog() {
        // The update test expects the update service to report a newer version for app id 1318.
        AppStateManager.setAppId(RuntimeEnvironment.getApplication(), "1318")
        val loading = Robolectric.buildActivity(AppLoadingActivity::class.java).setup().get()
        // Loading completion is awaited rather than finishing, because the dialog keeps the
        // loading screen open.
        idleUntil { AppStateManager.isLoadingComplete }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        assertFalse(loading.isFinishing)

        // The negative button dismisses the dialog, after which the launch must go ahead.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idleUntil { loading.isFinishing }
    }

    @Test
    fun theLoadersRunAfterTheSettingsAndTheLaunchWaitsForEachOfThem() {
        // A copy-on-write list, because loaders log from io threads while the test thread reads
        // it.
        val lines = java.util.concurrent.CopyOnWriteArrayList<String>()
        val tree = object : Timber.Tree() {
            override fun log(priority: Int, tag: String?, message: String, t: Throwable?) { lines += message }
        }
        Timber.plant(tree)
        try {
            val loading = Robolectric.buildActivity(AppLoadingActivity::class.java).setup().get()
            idleUntil { loading.isFinishing }
            // The splash-logo load runs in the background past the launch, so its line is also
            // awaited before the log is read.
            idleUntil { lines.any { it.contains("CoreImageUpdateLoader.splash-logo took") } }
        } finally {
            // Uprooting in finally keeps a timed-out test's tree from collecting lines in later
            // tests.
            Timber.uproot(tree)
        }
        // Index of the first line containing the text; a missing line fails with the whole log
        // rather than returning -1.
        fun at(text: String) = lines.indexOfFirst { it.contains(text) }.also { assertTrue(text + " in " + lines, it >= 0) }
        val settings = at("Settings loaded")
        val complete = at("App load Complete")
        for (loader in listOf("StartSessionLoader", "AppUpdateCheckLoader", "ArticleTemplateLoader", "HomeScreenModule", "RevealLoader")) {
            // With settings at index 3 and completion at 20, for example, each loader's "took"
            // line must fall within 3..20.
            assertTrue(loader, at("$loader took") in settings..complete)
        }
        // As in the older chain, push registration follows the push and weather modules.
        assertTrue(at("PushModuleLoader took") < at("WeatherModuleLoader took"))
        // PushRegistoryLoader is matched without "took", so any of its lines counts, and it must
        // come after the weather module and before completion.
        assertTrue(at("WeatherModuleLoader took") < at("PushRegistoryLoader") && at("PushRegistoryLoader") < complete)
        // The branding images are loaded once the settings are, in the background.
        assertTrue(at("CoreImageUpdateLoader.tablet-logo took") > settings)
    }
}
