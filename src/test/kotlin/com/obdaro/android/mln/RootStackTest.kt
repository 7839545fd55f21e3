package com.obdaro.android.mln

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ExpandableListView
import android.widget.TextView
import com.obdaro.android.mln.articles.web.ViewArticleStreamSetActivity
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity
import com.obdaro.android.mln.categoryviewer.webfragments.SubcategoryBaseWebViewFragment
import com.obdaro.android.mln.content.navigation.MlnNavUri
import com.obdaro.android.mln.content.navigation.ResolvableMlnUri
import com.obdaro.android.mln.application.roots.FrontPageRootMode
import com.obdaro.android.mln.frontpage.FrontPageActivity
import com.obdaro.android.mln.frontpage.styles.FeaturedStoriesStyle
import com.obdaro.android.mln.frontpage.styles.FrontPageStyle
import com.obdaro.android.mln.frontpage.styles.HighlighterStyle
import com.obdaro.android.mln.frontpage.styles.StripStyle
import com.obdaro.android.mln.frontpage.styles.TilesStyle
import com.obdaro.android.mln.gallery.ViewImageGalleryActivity
import com.obdaro.android.mln.web.browser.UploadHandler
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.splash.SampleAppRule
import com.obdaro.android.ui.splash.idleUntil
import com.obdaro.android.ui.utils.activity.RouterActivity
import com.obdaro.mlndata.content.Category
import com.obdaro.mlndata.content.SettingRetriever
import com.google.common.base.Optional
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.fakes.RoboMenuItem
import rx.functions.Func1

/** The root screen stack after loading the sample app: front page -> category -> article -> gallery. */
@RunWith(RobolectricTestRunner::class)
class RootStackTest {
    @get:Rule
    val app = SampleAppRule()

    /** The activities started since the last call, in order. */
    private fun started(): List<Intent> =
        generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }.toList()

    private fun <T : Activity> open(intent: Intent, type: Class<T>): T {
        // Fails early when the intent targets a different screen than the caller expects.
        assertEquals(type.name, intent.component!!.className)
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        // Waits until the layout holds at least one text, then idles the main looper once more so
        // that work posted by that first rendering also runs.
        idleUntil { texts(activity.window.decorView).isNotEmpty() }
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /**
     * Hidden TextViews are included, so a text counts as present even when it is not on screen.
     */
    private fun texts(view: View): List<String> = views(view).mapNotNull { (it as? TextView)?.text?.toString() }

    /** Clicks the view showing the text, or its nearest parent that takes clicks. */
    private fun click(activity: Activity, text: String) {
        idleUntil { texts(activity.window.decorView).contains(text) }
        var view: View = views(activity.window.decorView).first { (it as? TextView)?.text?.toString() == text }
        // Climbs through parents until one has a click listener; if none does, the cast fails once
        // the walk reaches the window root.
        while (!view.hasOnClickListeners()) view = view.parent as View
        view.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun openNews(): ViewCategoryActivity = open(
        Intent(RuntimeEnvironment.getApplication(), ViewCategoryActivity::class.java)
            .putExtra(ViewCategoryActivity.EXTRA_TARGET_URI, MlnNavUri("news")), ViewCategoryActivity::class.java)

    /** The root stack's front page (the app-open ad shows on top of it). */
    private fun frontPage(): Intent = started().first { it.component!!.className == FrontPageActivity::class.java.name }

    // A tall screen: in the featured-stories style the weather row follows two categories' stories.
    @Test
    @Config(qualifiers = "h900dp")
    fun theFrontPageListsTheAppsArticleCategoriesInEachStyle() {
        // The same intent is reopened once per style, with the preference committed before each
        // open so that the new activity reads it.
        val intent = frontPage()
        val preferences = AppStateManager.getSharedPreferences(RuntimeEnvironment.getApplication())
        for (style in listOf("tiles", "power_strip", "the_highlighter", "featured_stories")) {
            preferences.edit().putString("PREFS_TESTER_FRONT_PAGE_STYLE", style).commit()
            val front = open(intent, FrontPageActivity::class.java)
            // Waits until both the News category and the Springfield weather row are rendered in
            // the current style.
            idleUntil { texts(front.window.decorView).containsAll(listOf("News", "Springfield")) }
            val texts = texts(front.window.decorView)
            assertTrue(style + texts, texts.contains("News"))
            // Only live categories of type 1 are listed; the weather row shows the forecast.
            assertFalse(style + texts, texts.contains("Traffic") || texts.contains("Elections"))
            assertTrue(style + texts, texts.contains("Springfield"))
        }
    }

    @Test
    fun aTileOpensTheCategoryViewerOnItsCategory() {
        val front = open(frontPage(), FrontPageActivity::class.java)
        click(front, "News")
        val intent = started().single()
        // The target arrives as a serializable ResolvableMlnUri extra and is compared with an
        // MlnNavUri by equality.
        val uri = intent.getSerializableExtra(ViewCategoryActivity.EXTRA_TARGET_URI) as ResolvableMlnUri
        assertEquals(MlnNavUri("news"), uri)
        val viewer = open(intent, ViewCategoryActivity::class.java)
        idleUntil { texts(viewer.window.decorView).contains("City council approves new park") }
    }

    @Test
    fun anArticleOpensInTheReaderAndShareSendsItsTitleAndLink() {
        // Clears the launch record so that single() below sees only the activity the click starts.
        started()
        val viewer = openNews()
        click(viewer, "City council approves new park")
        val reader = open(started().single(), ViewArticleStreamSetActivity::class.java)
        reader.onOptionsItemSelected(RoboMenuItem(0).apply { title = "Share" })
        // Sharing goes through a chooser; the actual send intent is carried in the chooser's
        // EXTRA_INTENT.
        val chooser = started().single()
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("City council approves new park", share.getStringExtra(Intent.EXTRA_SUBJECT))
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("City council approves new park\n\nhttp"))
    }

    @Test
    fun theArticlesImageLinkOpensTheGalleryOnThatImage() {
        started()
        val viewer = openNews()
        click(viewer, "City council approves new park")
        val reader = open(started().single(), ViewArticleStreamSetActivity::class.java)
        // Searches again on each call for the first visible WebView, so idleUntil can wait for the
        // reader's page to appear.
        val shown = { views(reader.window.decorView).firstOrNull { it is WebView && it.visibility == View.VISIBLE } }
        idleUntil { shown() != null }
        val webView = shown() as WebView
        // Feeds the signal link to the WebView client directly, as a tap inside the page would;
        // index=0 is expected back as the gallery's starting position.
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "mlnsignal://local/open/media?type=IMAGE&index=0")
        val intent = started().single()
        assertEquals(0, intent.getIntExtra(ViewImageGalleryActivity.EXTRA_ITEM_POSITION, -1))
        open(intent, ViewImageGalleryActivity::class.java)
    }

    @Test
    fun anMlnLinkOpensTheStackDownToItsTarget() {
        started()
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("mln://local/nav/traffic/traffic-map"))
        // setup() runs the router, which starts the stack for the link without the test opening
        // anything itself.
        Robolectric.buildActivity(RouterActivity::class.java, link).setup()
        // One task stack: the front page under the category viewer (Robolectric records the top first).
        val stack = started().associateBy { it.component!!.className }
        assertEquals(setOf(FrontPageActivity::class.java.name, ViewCategoryActivity::class.java.name), stack.keys)
        val target = stack[ViewCategoryActivity::class.java.name]!!
        assertEquals(MlnNavUri("traffic", "traffic-map"), target.getSerializableExtra(ViewCategoryActivity.EXTRA_TARGET_URI))
        // The traffic page shows the MLN_TRAFFIC_URL page.
        val viewer = open(target, ViewCategoryActivity::class.java)
        val loaded = views(viewer.window.decorView).filterIsInstance<WebView>().mapNotNull { shadowOf(it).lastLoadedUrl }
        assertTrue(loaded.toString(), loaded.any { it.contains("/1316/pages/traffic.html?units=") })

        // A file pick that returns to a page recreated meanwhile (no pending upload) is dropped.
        (viewer.visibleFragment.get() as SubcategoryBaseWebViewFragment).onActivityResult(UploadHandler.FILE_SELECTED, Activity.RESULT_OK, Intent())

        // A link that is no mln:// navigation opens the plain root stack.
        Robolectric.buildActivity(RouterActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("mln://local/bogus"))).setup()
        // The earlier routing's intents were already drained, so this list holds only what the
        // second link started.
        assertEquals(listOf(FrontPageActivity::class.java.name), started().map { it.component!!.className })
    }

    @Test
    fun theTesterOverrideWinsOverOpenMenuWhenChoosingTheRootMode() {
        started()
        val context = RuntimeEnvironment.getApplication()
        val preferences = AppStateManager.getSharedPreferences(context)
        // Each change to the tester preference is followed by setAppSettings with the current
        // settings before the router or rootMode is checked.
        preferences.edit().putString("PREFS_TESTER_ROOT_MODE", "news").commit()
        AppStateManager.setAppSettings(context, AppStateManager.appData.settings)
        Robolectric.buildActivity(RouterActivity::class.java).setup()
        val stack = started()
        // With the override set to "news", the router starts the category viewer alone, with no
        // front page under it.
        assertEquals(listOf(ViewCategoryActivity::class.java.name), stack.map { it.component!!.className })
        assertEquals(MlnNavUri("news"), stack[0].getSerializableExtra(ViewCategoryActivity.EXTRA_TARGET_URI))

        // Writing "-1" and applying the settings again makes rootMode a FrontPageRootMode.
        preferences.edit().putString("PREFS_TESTER_ROOT_MODE", "-1").commit()
        AppStateManager.setAppSettings(context, AppStateManager.appData.settings)
        assertTrue(AppStateManager.rootMode is FrontPageRootMode)
    }

    @Test
    fun inTheCategoryRootTheDrawerSwitchesTheSubcategory() {
        started()
        val context = RuntimeEnvironment.getApplication()
        AppStateManager.getSharedPreferences(context).edit().putString("PREFS_TESTER_ROOT_MODE", "news").commit()
        AppStateManager.setAppSettings(context, AppStateManager.appData.settings)
        Robolectric.buildActivity(RouterActivity::class.java).setup()
        val viewer = open(started().single(), ViewCategoryActivity::class.java)
        idleUntil { texts(viewer.window.decorView).contains("City council approves new park") }
        val drawer = viewer.findViewById<ExpandableListView>(R.id.left_drawer)
        // Expands the first group so its children get list rows, then converts the packed position
        // (group 0, child 1) into the flat row index that the click needs.
        drawer.expandGroup(0)
        shadowOf(Looper.getMainLooper()).idle()
        val sports = drawer.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 1))
        // performItemClick receives the row's view, its flat position and its item id, as a real
        // tap would deliver them.
        drawer.performItemClick(drawer.getChildAt(sports), sports, drawer.getItemIdAtPosition(sports))
        idleUntil { texts(viewer.window.decorView).contains("Hawks win season opener") }
        assertFalse(texts(viewer.window.decorView).contains("City council approves new park"))
    }

    @Test
    fun theFrontPageStyleComesFromTheOverrideThenTheSettingThenTiles() {
        val preferences = AppStateManager.getSharedPreferences(RuntimeEnvironment.getApplication())
        // Builds a style from the tester preference and a SettingRetriever that answers every key
        // with the given value; its mapping overload applies the mapper through
        // Optional.transform.
        fun style(setting: String?) = FrontPageStyle.getFrontPageStyle(preferences, object : SettingRetriever {
            override fun getSettingForKey(key: String) = Optional.fromNullable(setting)
            override fun <T> getSettingForKey(key: String, mapper: Func1<String, T>) = getSettingForKey(key).transform { mapper.call(it) }
        })
        assertTrue(style("power_strip") is StripStyle)
        assertTrue(style("the_highlighter") is HighlighterStyle)
        assertTrue(style("featured_stories") is FeaturedStoriesStyle)
        assertTrue(style(null) is TilesStyle)
        assertTrue(style("unknown") is TilesStyle)
        // Once the tester preference is set, it wins over a setting that asks for a different
        // style.
        preferences.edit().putString("PREFS_TESTER_FRONT_PAGE_STYLE", "power_strip").commit()
        assertTrue(style("the_highlighter") is StripStyle)
    }
}
