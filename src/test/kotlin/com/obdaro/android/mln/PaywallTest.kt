/*
 * Exercises the sample app's paywall meter inside the article reader, and the sign-in that the
 * paywall cover offers, under SampleAppRule. readLocalArticles opens the news category, clicks a
 * story to start the reader, then pages through its three articles, passing the count of distinct
 * articles read to a check at each step. cover looks up the fragment in the paywall container. The
 * sign-in tests go through signIn, which first reads past the meter. The configuration tests call
 * PaywallService.parse directly and read its authService and status.
 */
package com.obdaro.android.mln

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.viewpager.widget.ViewPager
import com.obdaro.android.mln.articles.paywall.PaywallFragment
import com.obdaro.android.mln.articles.web.ViewArticleStreamSetActivity
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity
import com.obdaro.android.mln.content.navigation.MlnNavUri
import com.obdaro.android.data.recurly.RecurlyRepository
import com.obdaro.android.mln.session.MLNSession
import com.obdaro.android.mln.session.events.BaseEventRecorder
import com.obdaro.android.mln.session.events.Event
import com.obdaro.android.mln.session.events.generic.PaywallEvent
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.recurly.view.RecurlyLoginScreen
import com.obdaro.android.ui.recurly.viewmodel.RecurlyViewModel
import com.obdaro.android.ui.splash.SampleAppRule
import com.obdaro.android.ui.splash.idleUntil
import com.obdaro.paywall.PaywallService
import com.obdaro.paywall.auth.BasicAuthenticationService
import com.obdaro.paywall.support.recurly.RecurlyService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The sample app's paywall meter (2 free articles) in the reader, and the sign-in its cover offers. */
@RunWith(RobolectricTestRunner::class)
class PaywallTest {
    @get:Rule
    val app = SampleAppRule()

    /**
     * Runs the tasks queued on the main looper, so clicks and page changes take effect before the
     * next check.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Depth-first list of a view and all its descendants, with each parent before its children.
     */
    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /**
     * Keeps only views that are shown, meaning the view and every ancestor are visible, so text in
     * hidden views does not satisfy a check.
     */
    private fun texts(activity: Activity): List<String> =
        views(activity.window.decorView).filter { it.isShown }.mapNotNull { (it as? TextView)?.text?.toString() }

    /** Opens the reader on a Local article, then pages through the subcategory's 3 articles in turn. */
    private fun readLocalArticles(check: (ViewArticleStreamSetActivity, Int) -> Unit = { _, _ -> }): ViewArticleStreamSetActivity {
        val app = RuntimeEnvironment.getApplication()
        // Drains the record of started activities, so the intent read after the click is the
        // reader's.
        generateSequence { shadowOf(app).nextStartedActivity }.toList()
        val viewer = Robolectric.buildActivity(ViewCategoryActivity::class.java,
            Intent(app, ViewCategoryActivity::class.java).putExtra(ViewCategoryActivity.EXTRA_TARGET_URI, MlnNavUri("news"))).setup().get()
        idleUntil { texts(viewer).contains("City council approves new park") }
        var view: View = views(viewer.window.decorView).first { (it as? TextView)?.text?.toString() == "City council approves new park" }
        // The text view itself may not take clicks, so the loop climbs to the nearest parent that
        // does.
        while (!view.hasOnClickListeners()) view = view.parent as View
        view.performClick()
        val reader = Robolectric.buildActivity(ViewArticleStreamSetActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val pager = reader.findViewById<ViewPager>(R.id.articlePager)
        idleUntil { pager.adapter != null && pager.adapter!!.count == 3 }
        idle()
        // The starting page counts as read, and the set ignores repeats, so the counts passed to
        // check never skip. If the reader opens on page 0 they are 1, 2, 3; if it opens on page 1
        // they are 2, 2, 3.
        val read = mutableSetOf(pager.currentItem)
        for (page in 0 until 3) {
            pager.currentItem = page
            idle()
            read += page
            check(reader, read.size)
        }
        return reader
    }

    /**
     * Returns null when no fragment sits in the paywall container, which is how the tests tell
     * that the cover is absent.
     */
    private fun cover(reader: ViewArticleStreamSetActivity) = reader.fragmentManager.findFragmentById(R.id.paywallRoot)

    @Test
    fun theMeterAllowsTwoArticlesThenCoversTheThird() {
        readLocalArticles { reader, read ->
            if (read <= 2) {
                assertNull(cover(reader))
            } else {
                assertTrue(cover(reader) is PaywallFragment)
                // The visible texts serve as the failure message, so a missing line shows what was
                // on screen instead.
                assertTrue(texts(reader).toString(), texts(reader).contains("You have reached the limit of free articles."))
            }
        }
    }

    @Test
    fun anArticleAlreadyReadStaysOpenPastTheMeter() {
        val reader = readLocalArticles()
        assertTrue(cover(reader) is PaywallFragment)
        // Closing the cover removes its fragment, and going back to page 0, an article already
        // counted, must not bring the cover back.
        reader.findViewById<View>(R.id.paywallClose).performClick()
        idle()
        assertNull(cover(reader))
        reader.findViewById<ViewPager>(R.id.articlePager).currentItem = 0
        idle()
        assertNull(cover(reader))
        assertEquals(0, reader.findViewById<ViewPager>(R.id.articlePager).currentItem)
    }

    @Test
    fun theConfigurationNamesTheSignInTheCoverOffers() {
        // Parses a minimal enabled configuration plus one extra line and returns its authService;
        // with no service line the result is null.
        fun service(line: String) = PaywallService.parse("enabled: true\npolicy: {limit: 2, days: 30}\n$line",
            RuntimeEnvironment.getApplication().filesDir, AppStateManager.httpClient).authService
        assertNull(service(""))
        assertTrue(service("service: basic") is BasicAuthenticationService)
        assertTrue(service("service: recurly") is RecurlyService)
    }

    /** Reads past the meter, then opens the cover's sign-in and sends the account. */
    private fun signIn(user: String, password: String): ViewArticleStreamSetActivity {
        val reader = readLocalArticles()
        reader.findViewById<View>(R.id.paywallSignIn).performClick()
        idle()
        val button = reader.findViewById<View>(R.id.login_button)
        // An empty field is refused: the form cannot be sent.
        reader.findViewById<EditText>(R.id.username).setText(user)
        // The button is checked after each field is filled, so its enabled state is shown to
        // depend on both fields, not just the first.
        assertFalse(button.isEnabled)
        reader.findViewById<EditText>(R.id.password).setText(password)
        assertTrue(button.isEnabled)
        button.performClick()
        idle()
        return reader
    }

    @Test
    fun aRefusedSignInShowsItsMessageAndKeepsTheCover() {
        // This account is not accepted: a toast gives the refusal, the cover stays, and the
        // session's paywall status stays unauthorized.
        val reader = signIn("reader@example.com", "wrong")
        assertEquals("Sign-in refused: check your user name and password.", ShadowToast.getTextOfLatestToast())
        assertTrue(cover(reader) is PaywallFragment)
        assertFalse(MLNSession.getExistingInstance(reader).paywall.status.isUserAuthorized)
    }

    @Test
    fun anAccountTheTestAcceptsLiftsTheCoverAndRecordsThePaywallEvent() {
        // The account is accepted and the recorder added before signing in, so the sign-in
        // succeeds and the paywall event it records is captured.
        BasicAuthenticationService.acceptForTest("subscriber@example.com", "secret")
        val events = mutableListOf<Event>()
        MLNSession.getExistingInstance(RuntimeEnvironment.getApplication()).addRecorder(object : BaseEventRecorder() {
            override fun onEvent(event: Event) { events += event }
        })
        val reader = signIn("subscriber@example.com", "secret")
        assertNull(cover(reader))
        assertNull(reader.findViewById<View>(R.id.login_button))
        assertTrue(MLNSession.getExistingInstance(reader).paywall.status.isUserAuthorized)
        assertTrue(events.toString(), events.any { it is PaywallEvent && it.toString().contains("status=AUTHORIZED") })
    }

    @Test
    fun aRecurlyAccountWithoutSubscriptionShowsTheExpiredModal() {
        val app = RuntimeEnvironment.getApplication()
        val paywall = PaywallService.parse("enabled: true\npolicy: {limit: 3, days: 30}\nservice: recurly\n",
            app.filesDir, AppStateManager.httpClient)
        val model = RecurlyViewModel(RecurlyRepository())
        // The view model is given the parsed configuration's sign-in service and is driven
        // directly, without the reader.
        model.setService(paywall.authService as RecurlyService, null)
        // An empty field is marked and not sent.
        model.signIn()
        assertTrue(model.isEmailError().value && model.isPasswordError().value)
        model.onEmailChange("lapsed@example.com")
        model.onPasswordChange("secret")
        // The second signIn, with both fields filled, sets the expired flag, and the status
        // checked at the end stays unauthorized.
        model.signIn()
        assertTrue(model.isSubscriptionExpired().value)
        // The screen over that view model shows the expired modal (a dialog).
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { RecurlyLoginScreen(model) }
        idle()
        // getLatestDialog may return null, hence the safe call compared with true.
        assertTrue(ShadowDialog.getLatestDialog()?.isShowing == true)
        assertFalse(paywall.status.isUserAuthorized)
    }
}
