/*
 * Drives the push path end to end under Robolectric. A GCM data bundle is handed straight to the
 * listener service, and the notification it posts is read back from the shadow notification
 * manager. Its tap is then followed through RouterActivity to the category viewer. A second test
 * checks how the sound and vibration settings set the alert channel's importance, rebuilding the
 * channel for each setting pair.
 */
package com.obdaro.android.mln.push

import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import com.obdaro.android.data.push.PushUtils
import com.obdaro.android.di.PushModule
import com.obdaro.android.mln.R
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity
import com.obdaro.android.mln.content.navigation.MlnNavUri
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.splash.SampleAppRule
import com.obdaro.android.ui.utils.activity.RouterActivity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A push handed to the receiver as the push host sends it (GCM data: the message and its attributes as JSON). */
@RunWith(RobolectricTestRunner::class)
class PushDeliveryTest {
    @get:Rule
    val app = SampleAppRule()

    @Test
    fun aDeliveredPushShowsANotificationWhoseTapOpensItsTarget() {
        val app = RuntimeEnvironment.getApplication()
        val data = Bundle().apply {
            putString("message", """{"title": "Schools close early today"}""")
            putString("attrs", """{"type": "news", "url": "mln://local/nav/news/closings"}""")
        }
        // create() runs the service's onCreate before the message is delivered, as the system
        // would.
        Robolectric.buildService(DoAppGcmListenerService::class.java).create().get().onMessageReceived("push-host", data)

        val manager = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // single() fails the test if the push posted no notification or more than one.
        val notification = manager.allNotifications.single()
        assertEquals("Schools close early today", notification.extras.getCharSequence("android.text").toString())

        // Sending the content intent does not launch anything here; the started activity is only
        // recorded on the shadow application.
        notification.contentIntent.send()
        val tap = shadowOf(app).nextStartedActivity
        assertEquals(RouterActivity::class.java.name, tap.component!!.className)
        // Drains whatever else was recorded, so the reads after the router runs see only the
        // intents the router starts.
        generateSequence { shadowOf(app).nextStartedActivity }.toList()
        // The router is set up with the tap's intent so it does its routing; the intents it starts
        // are then searched for the category viewer.
        Robolectric.buildActivity(RouterActivity::class.java, tap).setup()
        // The sequence ends at the first null, so first() fails if the router never started
        // ViewCategoryActivity.
        val target = generateSequence { shadowOf(app).nextStartedActivity }.first {
            it.component!!.className == ViewCategoryActivity::class.java.name
        }
        assertEquals(MlnNavUri("news", "closings"), target.getSerializableExtra(ViewCategoryActivity.EXTRA_TARGET_URI))
    }

    @Test
    fun alertsOfAUserWithVibrationOnlyStillNotifyAndWithNeitherStayQuiet() {
        val app = RuntimeEnvironment.getApplication()
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channelId = app.getString(R.string.alert_notification_channel_id)
        fun importance(sound: Boolean, vibrate: Boolean): Int {
            // commit() writes synchronously, so the channel rebuilt just below reads the new
            // values.
            AppStateManager.getSharedPreferences(app).edit()
                .putBoolean(PushUtils.SETTING_SOUND, sound).putBoolean(PushUtils.SETTING_VIBRATE, vibrate).commit()
            // The channel is deleted first so addNotificationChannels creates it afresh from the
            // current settings, instead of leaving the one made for the previous pair.
            manager.deleteNotificationChannel(channelId)
            PushModule.addNotificationChannels(app, false)
            return manager.getNotificationChannel(channelId).importance
        }
        // Vibration alone must keep the default importance; with neither sound nor vibration the
        // channel drops to low.
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, importance(sound = false, vibrate = true))
        assertEquals(NotificationManager.IMPORTANCE_LOW, importance(sound = false, vibrate = false))
    }
}
