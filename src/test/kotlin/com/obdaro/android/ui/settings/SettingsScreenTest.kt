/*
 * Drives the Compose settings screen through its semantics tree rather than through views. nodes()
 * gathers every semantics node under the showing dialog, else the activity; texts() reads their
 * text; click() runs the nearest OnClick action for a shown text. One test changes the weather
 * units and checks the module state and a reopened screen. The other checks the compliance config
 * loaded at start and the CCPA controls screen.
 */
package com.obdaro.android.ui.settings

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.SwitchCompat
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.preference.PreferenceManager
import com.obdaro.android.data.privacymanager.PrivacyManager
import com.obdaro.android.mln.app.activity.SettingsActivity
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.application.ModuleManager
import com.obdaro.android.ui.settings.views.activity.CcpaActivity
import com.obdaro.android.ui.splash.SampleAppRule
import com.obdaro.mlndata.weather.service.WeatherService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The settings screen in its host, SettingsActivity, over the sample app (a tall screen, so every row is composed). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class SettingsScreenTest {
    @get:Rule
    val app = SampleAppRule()

    /** The Compose nodes of the showing dialog, else of the activity. */
    private fun nodes(activity: Activity): List<SemanticsNode> {
        // Idling first lets pending composition and dialogs settle before the tree is read.
        shadowOf(Looper.getMainLooper()).idle()
        // A latest dialog that is no longer showing is passed over for the activity's window.
        val root = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView ?: activity.window.decorView
        fun views(view: View): List<View> =
            listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
        fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)
        // Every Compose root found in the view tree is read unmerged, so each text stays on its
        // own node.
        return views(root).filterIsInstance<ViewRootForTest>().flatMap { all(it.semanticsOwner.unmergedRootSemanticsNode) }
    }

    /**
     * A node without a Text property gives an empty list, which flatMap then drops.
     */
    private fun texts(node: SemanticsNode) = node.config.getOrElseNullable(SemanticsProperties.Text) { null }?.map { it.text }.orEmpty()

    private fun shownTexts(activity: Activity) = nodes(activity).flatMap(::texts)

    /** Clicks the node showing the text: itself, an ancestor, or the control beside it that takes clicks. */
    private fun click(activity: Activity, text: String) {
        val shown = nodes(activity).first { text in texts(it) }
        // Walks from the text's node up through its parents, taking the first that is clickable
        // itself or has a clickable child, such as a label beside a switch; it throws if none is
        // found up to the root.
        val target = generateSequence(shown) { it.parent }.firstNotNullOf { node ->
            node.takeIf { SemanticsActions.OnClick in it.config } ?: node.children.firstOrNull { SemanticsActions.OnClick in it.config }
        }
        target.config[SemanticsActions.OnClick].action!!.invoke()
        // Idling lets recomposition and any dialog the click opened appear before the next read.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Each call builds a new activity, so a later check reads saved state rather than the screen
     * already open.
     */
    private fun openSettings(): SettingsActivity =
        Robolectric.buildActivity(SettingsActivity::class.java, SettingsActivity.getLaunchIntent(RuntimeEnvironment.getApplication(), false))
            .setup().get()

    @Test
    fun aSettingsChoiceIsSavedAndShownAgain() {
        val settings = openSettings()
        val texts = shownTexts(settings)
        // The tall-screen qualifier keeps the last rows composed, so texts such as Privacy Policy
        // are in the tree.
        assertTrue(texts.toString(), texts.containsAll(listOf("Push Settings", "Display Appearance", "System default",
            "Auto-play Videos", "Enabled", "Weather Units", "Fahrenheit", "Help", "Feedback", "Privacy Controls", "Privacy Policy")))

        // This opens the units dialog; Celsius and OK are then found in the dialog while it shows.
        click(settings, "Weather Units")
        click(settings, "Celsius")
        click(settings, "OK")
        // Choosing Celsius must set the weather module to metric units.
        assertEquals(WeatherService.Units.METRIC, ModuleManager.weatherModule.state.temperatureUnit)

        assertTrue(shownTexts(openSettings()).contains("Celsius"))
    }

    @Test
    fun complianceLoadsAtStartAndPrivacyControlsOpenTheCcpaControls() {
        // The compliance config was loaded by the rule's app start.
        val ccpa = ModuleManager.complianceModule.ccpaConfig
        assertTrue(ccpa.isLive)
        assertEquals("privacy@sample-news.example", ccpa.requestText.email)

        val app = RuntimeEnvironment.getApplication()
        click(openSettings(), "Privacy Controls")
        // The click records CcpaActivity's intent rather than starting it, so the screen is built
        // from that intent.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(CcpaActivity::class.java.name, intent.component!!.className)
        val screen = Robolectric.buildActivity(CcpaActivity::class.java, intent).setup()
        val controls = screen.get()
        val doNotSell = controls.findViewById<SwitchCompat>(com.obdaro.android.mln.R.id.ccpa_do_not_sell)
        assertEquals("Do Not Sell My Personal Information", doNotSell.text)

        doNotSell.performClick()
        // No idling is done, so the switch must write the value stored under US_PRIVACY_KEY at
        // once, and isOptedOut must then report the opt-out.
        assertEquals("1YYN", PreferenceManager.getDefaultSharedPreferences(app).getString(PrivacyManager.US_PRIVACY_KEY, null))
        assertTrue(CcpaActivity.isOptedOut(app))

        // The request form hides the controls, also once the screen is recreated over it.
        controls.findViewById<View>(com.obdaro.android.mln.R.id.ccpa_request).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        screen.recreate()
        assertEquals(View.GONE, screen.get().findViewById<View>(com.obdaro.android.mln.R.id.ccpa_controls).visibility)
    }
}
