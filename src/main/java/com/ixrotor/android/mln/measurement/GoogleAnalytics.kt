/*
 * Collects analytics hits and stores them away from the caller's thread: addHit pushes each hit
 * into a relay whose subscriber inserts it through the hit register's DAO on a new-thread
 * scheduler and then wakes the dispatcher. getInstance creates the singleton and the dispatcher
 * together, handing the dispatcher that same register's DAO; it must run before initilizedInstance
 * is read.
 */
package com.ixrotor.android.mln.measurement

import android.content.Context
import com.jakewharton.rxrelay2.PublishRelay
import com.ixrotor.android.mln.measurement.dispatcher.Dispatcher
import com.ixrotor.android.mln.measurement.dispatcher.ServiceProvider
import com.ixrotor.android.mln.measurement.register.GAHitsRegister
import com.ixrotor.android.mln.measurement.register.Hit
import io.reactivex.schedulers.Schedulers

class GoogleAnalytics private constructor(private val context: Context) {

    val globalValues: MutableMap<String, String> = mutableMapOf()

    private val relay: PublishRelay<Hit> = PublishRelay.create()
    private val register: GAHitsRegister = GAHitsRegister.getInstance(context)

    private val disposable = relay
            .observeOn(Schedulers.newThread())
            .subscribe({
                register.hitDao().insert(it)
                dispatcher?.wakeUp()
            })

    fun newTracker(trackingId: String, clientId: String) = Tracker(context, trackingId, clientId, this)

    /**
     * Returns at once; the insert runs asynchronously, so the hit may not be stored yet when this
     * returns.
     */
    internal fun addHit(hit: Hit) = relay.accept(hit)

    companion object {
        private var dispatcher: Dispatcher? = null

        private var googleAnalytics: GoogleAnalytics? = null

        fun getInstance(context: Context): GoogleAnalytics {
            if (googleAnalytics == null) {
                googleAnalytics = GoogleAnalytics(context)

                dispatcher = Dispatcher(ServiceProvider.service,
                        GAHitsRegister.getInstance(context).hitDao())
            }

            return googleAnalytics as GoogleAnalytics
        }

        // Throws if getInstance has not been called yet.
        val initilizedInstance: GoogleAnalytics
            get() = googleAnalytics!!
    }
}
