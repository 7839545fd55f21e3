/*
 * Sends analytics events to Firebase Analytics, and init must run before any event can be logged.
 * init stores the FirebaseAnalytics instance along with the app name and the user properties.
 * trackEvent asks FirebaseEventMapper for an event name and a lambda that fills a Bundle, puts
 * app_name first, then runs the lambda. App open events are logged a second time under a dedicated
 * name.
 */
package com.obdaro.android.data.analytics.impl

import android.content.Context
import android.os.Bundle
import com.obdaro.android.data.analytics.AnalyticsRepository
import com.obdaro.android.data.analytics.mapper.FirebaseEventMapper
import com.obdaro.android.data.analytics.model.impl.AppOpenEventData
import com.obdaro.android.data.analytics.model.impl.CustomEventData
import com.google.firebase.analytics.FirebaseAnalytics
import timber.log.Timber

object FirebaseAnalyticsRepository : AnalyticsRepository {

    /**
     * Stays null until init runs, and trackEvent treats null as not ready, which also keeps the
     * lateinit appName from being read before it is set.
     */
    private var firebaseAnalytics: FirebaseAnalytics? = null
    private lateinit var appName: String

    override fun init(context: Context) {
        Timber.d("Firebase Analytics: Initializing FirebaseAnalytics")
        appName = "Sample News App"

        firebaseAnalytics = FirebaseAnalytics.getInstance(context).also {
            it.setUserProperty("app_name", appName)
            it.setUserProperty("app_id", "YOUR_APP_ID")
            // The value is in milliseconds, so a session ends after 10 minutes of inactivity.
            it.setSessionTimeoutDuration(600000)
        }
    }

    override fun trackEvent(customEvent: CustomEventData) {
        // Events sent before init are dropped with a warning, not queued.
        if (firebaseAnalytics == null) {
            Timber.w("Firebase Analytics: FirebaseAnalytics is not initialized yet")
            return
        }

        val (name, fill) = getLogEventData(customEvent)
        // app_name is written before fill runs, so a mapper key with the same name would replace
        // it.
        firebaseAnalytics!!.logEvent(name, Bundle().apply {
            putString("app_name", appName)
            fill()
        })
        Timber.d("Firebase Analytics: Event tracked %s", "$name $customEvent")

        // App open events are additionally sent as a dedicated push/user open event
        if (customEvent !is AppOpenEventData) {
            return
        }

        Timber.d("Firebase Analytics: Tracking custom app open events")
        // The second event only carries item_name and is named after where the app was opened
        // from.
        val (name2, fill2) = FirebaseEventMapper.mapDedicatedOpenEvent(customEvent)
        firebaseAnalytics!!.logEvent(name2, Bundle().apply {
            putString("app_name", appName)
            fill2()
        })
        Timber.d("Firebase Analytics: Event tracked %s", "$name2 ${customEvent.openToName}")
    }


    private fun getLogEventData(data: CustomEventData)
            : Pair<String, Bundle.() -> Unit> {
        return FirebaseEventMapper.mapEventToLogEvent(data)
    }
}
