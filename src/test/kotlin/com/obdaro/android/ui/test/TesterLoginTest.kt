/*
 * Drives the tester login screen in Robolectric and then the app selection screen that it opens. A
 * wrong password must leave the login screen open and show the no-results status. The right
 * password must finish the login screen and start TesterAppSelectionActivity. That recorded intent
 * then builds the selection screen. Clicking the list's second row must store app id "1318"
 * through AppStateManager and start AppLoadingActivity. Because the stored app id outlives the
 * test body, the @After step writes "1316" back.
 */
package com.obdaro.android.ui.test

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.obdaro.android.mln.R
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.splash.SampleAppRule
import com.obdaro.android.ui.splash.idleUntil
import com.obdaro.android.ui.splash.view.AppLoadingActivity
import com.obdaro.android.ui.test.view.activity.TesterAppSelectionActivity
import com.obdaro.android.ui.test.view.activity.TesterLoginActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The tester login asks the stand-in for the tester's app list; a picked app is saved and loaded. */
@RunWith(RobolectricTestRunner::class)
class TesterLoginTest {
    @get:Rule
    val standIn = SampleAppRule(load = false)

    /**
     * Runs after every test, pass or fail, because the item click stores "1318". This puts the
     * stored app id back to "1316" whichever way the test ended.
     */
    @After
    fun restoreTheSampleAppId() = AppStateManager.setAppId(RuntimeEnvironment.getApplication(), "1316")

    /**
     * Fills the username with "tester" and the given password, then clicks submit. The outcome is
     * not checked here, so callers wait for it with idleUntil instead of asserting at once.
     */
    private fun logIn(login: TesterLoginActivity, password: String) {
        login.findViewById<EditText>(R.id.username).setText("tester")
        login.findViewById<EditText>(R.id.password).setText(password)
        login.findViewById<Button>(R.id.submit).performClick()
    }

    @Test
    fun aTesterLogsInAgainstTheAppListAndPicksAnApp() {
        val app = RuntimeEnvironment.getApplication()
        val login = Robolectric.buildActivity(TesterLoginActivity::class.java).setup().get()
        logIn(login, "wrong")
        val status = login.findViewById<TextView>(R.id.status)
        // A rejected password must show the no-results status text and must not finish the
        // activity.
        idleUntil { status.text == app.getString(R.string.no_results_status) }
        assertFalse(login.isFinishing)

        logIn(login, "secret")
        // The accepted login finishes the screen. The intent it started is read from the
        // application's shadow, which records started activities.
        idleUntil { login.isFinishing }
        val listIntent = shadowOf(app).nextStartedActivity
        assertEquals(TesterAppSelectionActivity::class.java.name, listIntent.component!!.className)

        // The recorded intent is passed in, so the selection screen gets whatever extras the login
        // put into it.
        val selection = Robolectric.buildActivity(TesterAppSelectionActivity::class.java, listIntent).setup().get()
        // Searches the view tree depth-first and returns the first ListView it meets. The list is
        // found by type, not by id. A leaf that is not a list gives null.
        fun listIn(view: View): ListView? = view as? ListView
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { listIn(group.getChildAt(it)) } }
        val list = listIn(selection.window.decorView)!!
        // Position 1, not 0, is the row under test: its label carries the update note and the id
        // "1318" that the click must store.
        assertEquals("Sample News (update available) (1318)", list.adapter.getItem(1))
        // Clicks with a null view, position 1 and id 1. The test then expects that app's id to be
        // stored and the loading screen to be started.
        list.performItemClick(null, 1, 1)
        assertEquals("1318", AppStateManager.provideAppId(app))
        assertEquals(AppLoadingActivity::class.java.name, shadowOf(selection).nextStartedActivity.component!!.className)
    }
}
