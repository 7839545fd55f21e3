/*
 * Checks push registration against the push service answered by the local server. record() fetches
 * this device's registration through the app's own HTTP client. The tests compare that record with
 * what the app sent at start and with the alert switches. ShadowPushToken supplies the token named
 * by the system property the rule sets before loading.
 */
package com.obdaro.android.ui.alertcustomization

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.SwitchCompat
import com.obdaro.android.ShadowPushToken
import com.obdaro.android.data.push.data.PushType
import com.obdaro.android.ui.alertcustomization.view.AlertsCustomizationActivity
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.splash.SampleAppRule
import com.obdaro.android.ui.splash.idleUntil
import com.obdaro.mlndata.network.util.OkUtil
import com.google.gson.JsonObject
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Push registration at start and the alerts customization's switches, against the stand-in's push service. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPushToken::class], instrumentedPackages = ["com.obdaro.android.data.push"])
class PushRegistrationTest {
    /**
     * The property is set before the app loads, so the token is in place when registration runs at
     * start.
     */
    @get:Rule
    val app = SampleAppRule(ShadowPushToken.PROPERTY to "token-1")

    /** The device's registration as the stand-in keeps it, or null before the first one. */
    private fun record(): JsonObject? {
        // PUSH_DOMAIN comes from the settings loaded at start; the record's path is keyed by app
        // id and this device's UUID.
        val domain = AppStateManager.appData.settings.getSettingForKey("PUSH_DOMAIN").get()
        val uuid = AppStateManager.getUUID(RuntimeEnvironment.getApplication())
        val request = Request.Builder().url("https://$domain/v2/apps/${AppStateManager.appId}/devices/$uuid").build()
        return AppStateManager.httpClient.newCall(request).execute().use {
            // Any status but 200, such as before the first registration, gives null; use closes
            // the response either way.
            if (it.code == 200) OkUtil.gson().fromJson(it.body!!.string(), JsonObject::class.java) else null
        }
    }

    /**
     * Null when there is no record yet or it holds no topics.
     */
    private fun topics(): List<String>? = record()?.get("topics")?.asJsonArray?.map { it.asString }

    /**
     * Flattens the view tree depth first, each view before its children.
     */
    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private fun topicSwitch(activity: AlertsCustomizationActivity, name: String): SwitchCompat {
        // The switches appear only once the topic list has arrived, so the helper waits for the
        // named one.
        idleUntil { views(activity.window.decorView).any { (it as? SwitchCompat)?.text == name } }
        return views(activity.window.decorView).filterIsInstance<SwitchCompat>().first { it.text == name }
    }

    @Test
    fun registrationAtStartSendsTheToken() {
        idleUntil { record() != null }
        val record = record()!!
        assertEquals("token-1", record["token"].asString)
        assertEquals(true, record["pushEnabled"].asBoolean)
    }

    @Test
    fun aTopicSwitchReachesThePushServiceAndShowsAgain() {
        idleUntil { topics() != null }
        val intent = AlertsCustomizationActivity.getLaunchIntent(RuntimeEnvironment.getApplication(), PushType.NEWS)
        val activity = Robolectric.buildActivity(AlertsCustomizationActivity::class.java, intent).setup().get()
        val closings = topicSwitch(activity, "School Closings")
        val wasOn = closings.isChecked
        // The switch must start out matching the service, whichever state that is, so the test
        // works from either start.
        assertEquals(wasOn, "school-closings" in topics()!!)

        closings.performClick()
        // Waits until the topic's presence on the service flips, proving the click reached it.
        idleUntil { ("school-closings" in topics()!!) != wasOn }

        val reopened = Robolectric.buildActivity(AlertsCustomizationActivity::class.java, intent).setup().get()
        // A new screen reads the state again; idling lets it finish before its switch is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(!wasOn, topicSwitch(reopened, "School Closings").isChecked)
    }
}
