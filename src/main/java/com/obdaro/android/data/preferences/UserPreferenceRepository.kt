package com.obdaro.android.data.preferences

import android.content.Context
import com.obdaro.android.ui.application.AppStateManager

/** The user's stored choices. */
class UserPreferenceRepository {
    /** Stores the app id to load; true when it differs from the stored one. */
    fun updateAppId(context: Context, appId: String): Boolean {
        if (AppStateManager.provideAppId(context) == appId) return false
        AppStateManager.setAppId(context, appId)
        return true
    }
}
