/*
 * Drives the app under Robolectric against the content server that SampleAppRule starts, and
 * checks its ad paths: the front-page banner and its click, the app-open ad shown at start, a slot
 * handing on to the next network when one does not fill, the tester switch that turns ads off, and
 * the adapter lists each fill option builds. Each test runs loading itself through loadTheApp,
 * then builds activities and idles the main looper until the server has recorded the expected ad
 * or tracking paths. It then asserts on started intents and views, using the shared view-walking
 * and request-filtering helpers.
 */
package com.obdaro.android.mln.ads

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.obdaro.ads.config.constants.ContextId
import com.obdaro.android.data.ads.mediation.AdTargeting
import com.obdaro.android.data.ads.mediation.gam.GamAppOpenRequest
import com.obdaro.android.data.ads.mediation.mln.MlnAppOpenRequest
import com.obdaro.android.mediation.MediatedAdType
import com.obdaro.android.mediation.views.MediatedBannerView
import com.obdaro.android.mln.ads.adagogo.LauncherActivity
import com.obdaro.android.mln.ads.adapters.AdagogoAdapter
import com.obdaro.android.mln.ads.adapters.GoogleMediationAdapter
import com.obdaro.android.mln.ads.mediation.BlueprintFactory
import com.obdaro.android.mln.R
import com.obdaro.android.mln.frontpage.AppOpenAdActivity
import com.obdaro.android.mln.frontpage.FrontPageActivity
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.application.ModuleManager
import com.obdaro.android.ui.splash.SampleAppRule
import com.obdaro.android.ui.splash.idleUntil
import com.obdaro.android.ui.splash.loadTheApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The banner slot of the content screens, filled from the Adagogo stand-in. */
@RunWith(RobolectricTestRunner::class)
class BannerTest {
    /**
     * With load = false the rule only starts the server, so each test calls loadTheApp itself, and
     * the disabled-ads test can write its preference before loading runs.
     */
    @get:Rule
    val app = SampleAppRule(load = false)

    /**
     * Flattens a view tree depth-first, each parent before its children: a layout holding a text
     * view and a frame with one web view gives [layout, text, frame, web]. A view that is not a
     * group gives a one-element list.
     */
    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /**
     * single() throws unless exactly one MediatedBannerView is on screen. The result is the data
     * last passed to loadDataWithBaseURL on the first WebView inside it, or null while there is no
     * web view or nothing has loaded, which lets idleUntil poll it.
     */
    private fun bannerPage(activity: FrontPageActivity): String? =
        views(activity.window.decorView).filterIsInstance<MediatedBannerView>().single().let(::views)
            .filterIsInstance<WebView>().firstOrNull()?.let { shadowOf(it).lastLoadDataWithBaseURL?.data }

    /**
     * Prefixes that end at "?" match every request to that endpoint, whatever its query.
     */
    private fun adRequests(prefix: String) = app.server.adRequests.filter { it.startsWith(prefix) }

    @Test
    fun aBannerFromTheStandInFillsTheFrontPageSlotAndItsClickOpensItsTarget() {
        loadTheApp()
        // setup() runs create, start and resume and makes the window visible, so the banner slot
        // is live when the looper idles.
        val front = Robolectric.buildActivity(FrontPageActivity::class.java).setup().get()
        idleUntil { bannerPage(front)?.contains("Springfield Hardware") == true }
        idleUntil { adRequests("/ads/track/impression?ad=9001").isNotEmpty() }

        // This takes the first web view in the whole window that has loaded data, which is the
        // banner's, and calls its client directly, as a tap on a link would.
        val web = views(front.window.decorView).filterIsInstance<WebView>().first { shadowOf(it).lastLoadDataWithBaseURL != null }
        val target = "https://springfield-hardware.example/sale"
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, target)
        // The click opens LauncherActivity rather than the browser, and that activity starts the
        // ACTION_VIEW intent once it is built from the captured intent.
        val launch = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(LauncherActivity::class.java.name, launch.component!!.className)
        Robolectric.buildActivity(LauncherActivity::class.java, launch).setup()
        // nextStartedActivity consumes intents one at a time, so this read sees only what
        // LauncherActivity started.
        val opened = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(target, opened.dataString)
        // The click is tracked under the same ad id as the impression.
        idleUntil { adRequests("/ads/track/click?ad=9001").isNotEmpty() }
    }

    @Test
    fun theAppOpenAdShowsAtStartOverTheFrontPageAndCloses() {
        loadTheApp()
        // Loading built the ad module from the stand-in's ad configuration: its app-open waterfall
        // asks GAM (which never fills), then MLN, whose ad AdRequestLoader kept.
        assertEquals(listOf(GamAppOpenRequest::class.java, MlnAppOpenRequest::class.java), ModuleManager.adModule.manager
            .createAppOpenMediator(ContextId.APP_OPEN, AdTargeting.appOpen(null)).waterfall.map { it.javaClass })
        // generateSequence stops at the first null, so this drains every intent started during
        // loading, and only the set of class names is compared, not their order.
        val stack = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }.toList()
        // The root stack opens with the app-open ad on top of the front page.
        assertEquals(setOf(FrontPageActivity::class.java.name, AppOpenAdActivity::class.java.name),
            stack.map { it.component!!.className }.toSet())
        // Building from the captured intent gives the ad activity whatever extras loading put on
        // it.
        val ad = Robolectric.buildActivity(AppOpenAdActivity::class.java,
            stack.first { it.component!!.className == AppOpenAdActivity::class.java.name }).setup().get()
        assertEquals("Springfield Fair: tickets on sale now", ad.findViewById<TextView>(R.id.ad_action).text.toString())
        idleUntil { adRequests("/ads/track/impression?ad=9106").isNotEmpty() }
        ad.findViewById<View>(R.id.close).performClick()
        // The close click's effect is checked only after the main looper has run its queued work.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ad.isFinishing)
    }

    @Test
    fun aNetworkWithoutFillHandsOnToTheNext() {
        loadTheApp()
        val front = Robolectric.buildActivity(FrontPageActivity::class.java).setup().get()
        idleUntil { bannerPage(front) != null }
        // Before the refresh the Adagogo banner endpoint has been asked exactly once.
        assertEquals(1, adRequests("/ads/adagogo/3?").size)
        // After the banner's 15 seconds the slot asks DFP first, which does not fill (its failure
        // metric is sent), and Adagogo fills again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        // idleFor moved the looper clock 15 seconds without real waiting, and a second Adagogo
        // request shows that the refresh fell through the failing network.
        idleUntil { adRequests("/ads/adagogo/3?").size == 2 }
        idleUntil { adRequests("/ads/track/metric?network=dfp&status=failed").isNotEmpty() }
    }

    @Test
    fun theTesterSettingThatDisablesAdsLeavesTheSlotEmpty() {
        AppStateManager.getSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putBoolean("PREFS_TESTER_DISABLE_ADS", true).commit()
        loadTheApp()
        val front = Robolectric.buildActivity(FrontPageActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(views(front.window.decorView).none { it is MediatedBannerView })
        // The server recorded no requests at all, tracking included.
        assertTrue(app.server.adRequests.isEmpty())
    }

    @Test
    fun thePlanHasTheNetworksOfTheFillOptionThatTheSettingsConfigure() {
        loadTheApp()
        // Compares only adapter classes, in order, so the order of the waterfall is part of each
        // assertion.
        fun plan(option: AdNetworkFillOption) =
            BlueprintFactory.getInstance(option).createAdapters(MediatedAdType.BANNER).map { it.javaClass }
        assertEquals(listOf<Class<*>>(), plan(AdNetworkFillOption.NONE))
        assertEquals(listOf(GoogleMediationAdapter::class.java), plan(AdNetworkFillOption.DFP_ONLY))
        // With backfill, Adagogo comes first and the Google adapter follows it.
        assertEquals(listOf(AdagogoAdapter::class.java, GoogleMediationAdapter::class.java),
            plan(AdNetworkFillOption.ADAGOGO_DFP_BACKFILL))
        val prefs = AppStateManager.getSharedPreferences(RuntimeEnvironment.getApplication())
        // The loaded preferences and settings select the backfill option, which matches the
        // Adagogo-then-DFP order seen in aNetworkWithoutFillHandsOnToTheNext.
        assertEquals(AdNetworkFillOption.ADAGOGO_DFP_BACKFILL, AdNetworkFillOption.getFillOption(prefs, AppStateManager.appData.settings))
    }
}
