package com.obdaro.android.ui.navigation

import android.content.Context
import android.content.Intent

/** Builds and starts the screens that app links lead to. */
object MlnUriIntents {
    /** Starts the intents as one back stack, the last on top. */
    @JvmStatic
    fun launchIntents(context: Context, intents: List<Intent>) {
        context.startActivities(intents.toTypedArray())
    }
}
