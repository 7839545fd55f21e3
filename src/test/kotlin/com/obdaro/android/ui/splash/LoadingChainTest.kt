package com.obdaro.android.ui.splash

import android.content.DialogInterface
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.splash.view.AppLoadingActivity
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAlertDialog
import stubs.contentserver.ContentServer

/** The loaders after settings and content: branding images, update check, home screen, reveal. */
@RunWith(RobolectricTestRunner::class)
class LoadingChainTest {
    private lateinit var server: ContentServer

    @Before
    fun startServer() {
        server = ContentServer.start(0)
        System.setProperty("mln.content.server", server.baseUrl())
        AppStateManager.isLoadingComplete = false
    }

    @After
    fun stopServer() {
        AppStateManager.setAppId(RuntimeEnvironment.getApplication(), "1316")
        server.stop()
    }

    @Test
    fun theSampleAppCachesItsBrandingImagesAndLaunchesWithoutAnUpdateDialog() {
        val loading = Robolectric.buildActivity(AppLoadingActivity::class.java).setup().get()
        idleUntil { loading.isFinishing }
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        // The branding images are refreshed in the background, not waited for by the launch.
        idleUntil { AppStateManager.coreImageUtils.hasCachedTablet() && AppStateManager.coreImageUtils.hasCachedSplash() }
    }

    @Test
    fun aNewerVersionOnTheUpdateServiceHoldsTheLaunchBehindTheUpdateDialog() {
        AppStateManager.setAppId(RuntimeEnvironment.getApplication(), "1318")
        val loading = Robolectric.buildActivity(AppLoadingActivity::class.java).setup().get()
        idleUntil { AppStateManager.isLoadingComplete }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        assertFalse(loading.isFinishing)

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idleUntil { loading.isFinishing }
    }
}
