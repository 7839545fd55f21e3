package com.obdaro.android.domain.analytics

import android.content.Context
import com.obdaro.android.data.analytics.AnalyticsRepository
import com.obdaro.android.data.analytics.impl.FirebaseAnalyticsRepository
import com.obdaro.android.data.analytics.model.impl.CustomEventData
import com.obdaro.android.mln.BuildConfig

/**
 * Sends a custom event to the analytics repository. Firebase is the repository; it is used only
 * in builds that turn it on (BuildConfig.USE_FIREBASE), otherwise events go nowhere.
 */
class TrackEventUseCase {

    /**
     * Firebase is the only repository here; there is no other sink to fall back to.
     */
    private val repository: AnalyticsRepository = FirebaseAnalyticsRepository

    /** Prepares the repository; called once when the session is built. */
    fun repositorySetup(context: Context) {
        // Init is skipped without the flag, and invoke checks the same flag, so trackEvent never
        // reaches an uninitialized repository.
        if (BuildConfig.USE_FIREBASE) {
            repository.init(context)
        }
    }

    operator fun invoke(eventData: CustomEventData) {
        // Without the flag, events are dropped, not queued.
        if (BuildConfig.USE_FIREBASE) {
            repository.trackEvent(eventData)
        }
    }
}
