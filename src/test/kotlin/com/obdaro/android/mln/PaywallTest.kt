package com.obdaro.android.mln

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.obdaro.android.mln.articles.paywall.PaywallFragment
import com.obdaro.android.mln.articles.web.ViewArticleStreamSetActivity
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity
import com.obdaro.android.mln.content.navigation.MlnNavUri
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.splash.idleUntil
import com.obdaro.android.ui.splash.view.AppLoadingActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.contentserver.ContentServer

/** The sample app's paywall meter (2 free articles) in the reader, and the sign-in its cover offers. */
@RunWith(RobolectricTestRunner::class)
class PaywallTest {
    private lateinit var server: ContentServer

    @Before
    fun loadTheSampleApp() {
        server = ContentServer.start(0)
        System.setProperty("mln.content.server", server.baseUrl())
        AppStateManager.isLoadingComplete = false
        val loading = Robolectric.buildActivity(AppLoadingActivity::class.java).setup().get()
        idleUntil { loading.isFinishing }
    }

    @After
    fun stopServer() = server.stop()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private fun texts(activity: Activity): List<String> =
        views(activity.window.decorView).filter { it.isShown }.mapNotNull { (it as? TextView)?.text?.toString() }

    /** Opens the reader on a Local article, then pages through the subcategory's 3 articles in turn. */
    private fun readLocalArticles(check: (ViewArticleStreamSetActivity, Int) -> Unit = { _, _ -> }): ViewArticleStreamSetActivity {
        val app = RuntimeEnvironment.getApplication()
        generateSequence { shadowOf(app).nextStartedActivity }.toList()
        val viewer = Robolectric.buildActivity(ViewCategoryActivity::class.java,
            Intent(app, ViewCategoryActivity::class.java).putExtra(ViewCategoryActivity.EXTRA_TARGET_URI, MlnNavUri("news"))).setup().get()
        idleUntil { texts(viewer).contains("City council approves new park") }
        var view: View = views(viewer.window.decorView).first { (it as? TextView)?.text?.toString() == "City council approves new park" }
        while (!view.hasOnClickListeners()) view = view.parent as View
        view.performClick()
        val reader = Robolectric.buildActivity(ViewArticleStreamSetActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val pager = reader.findViewById<ViewPager>(R.id.articlePager)
        idleUntil { pager.adapter != null && pager.adapter!!.count == 3 }
        idle()
        val read = mutableSetOf(pager.currentItem)
        for (page in 0 until 3) {
            pager.currentItem = page
            idle()
            read += page
            check(reader, read.size)
        }
        return reader
    }

    private fun cover(reader: ViewArticleStreamSetActivity) = reader.fragmentManager.findFragmentById(R.id.paywallRoot)

    @Test
    fun theMeterAllowsTwoArticlesThenCoversTheThird() {
        readLocalArticles { reader, read ->
            if (read <= 2) {
                assertNull(cover(reader))
            } else {
                assertTrue(cover(reader) is PaywallFragment)
                assertTrue(texts(reader).toString(), texts(reader).contains("You have reached the limit of free articles."))
            }
        }
    }

    @Test
    fun anArticleAlreadyReadStaysOpenPastTheMeter() {
        val reader = readLocalArticles()
        assertTrue(cover(reader) is PaywallFragment)
        reader.findViewById<View>(R.id.paywallClose).performClick()
        idle()
        assertNull(cover(reader))
        reader.findViewById<ViewPager>(R.id.articlePager).currentItem = 0
        idle()
        assertNull(cover(reader))
        assertEquals(0, reader.findViewById<ViewPager>(R.id.articlePager).currentItem)
    }
}
