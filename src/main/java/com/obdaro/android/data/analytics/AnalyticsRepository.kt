package com.obdaro.android.data.analytics

import android.content.Context
import com.obdaro.android.data.analytics.model.impl.CustomEventData

/**
 * An analytics destination for the app's custom events.
 */
interface AnalyticsRepository {

    fun init(context: Context)

    /**
     * Receives every kind of CustomEventData; a when over the sealed class must cover each kind.
     */
    fun trackEvent(customEvent: CustomEventData)
}
