package com.obdaro.android.data.preferences

import android.content.Context
import com.obdaro.android.data.settings.model.DisplayAppearanceType
import com.obdaro.android.mln.R
import com.obdaro.android.ui.application.AppStateManager

/** The user's stored choices. */
class UserPreferenceRepository {
    /** Stores the app id to load; true when it differs from the stored one. */
    fun updateAppId(context: Context, appId: String): Boolean {
        // Nothing is written when the stored id is already the same.
        if (AppStateManager.provideAppId(context) == appId) return false
        AppStateManager.setAppId(context, appId)
        return true
    }

    /** The stored auto-play value (R.string.enabled_value, wifi_only_value or disabled_value). */
    fun getAutoPlaySetting(context: Context): String =
        AppStateManager.getSharedPreferences(context)
            .getString(AUTO_PLAY_VIDEOS, null) ?: context.getString(R.string.enabled_value)

    /**
     * Stores the raw string as given; getAutoPlaySetting returns it unchecked, so pass one of the
     * R.string values it documents.
     */
    fun saveAutoPlaySetting(context: Context, value: String) {
        AppStateManager.getSharedPreferences(context).edit().putString(AUTO_PLAY_VIDEOS, value).apply()
    }

    /** The system's appearance until the user picks one. */
    fun getDisplayAppearance(context: Context): DisplayAppearanceType =
        AppStateManager.getSharedPreferences(context).getString(DISPLAY_APPEARANCE, null)
            ?.let(DisplayAppearanceType::valueOf) ?: DisplayAppearanceType.SYSTEM

    /**
     * Stored by enum name; renaming a constant makes valueOf throw IllegalArgumentException when
     * an older stored name is read.
     */
    fun saveDisplayAppearance(context: Context, value: DisplayAppearanceType) {
        AppStateManager.getSharedPreferences(context).edit().putString(DISPLAY_APPEARANCE, value.name).apply()
    }

    private companion object {
        /**
         * Changing either key loses the value stored under the old one.
         */
        const val AUTO_PLAY_VIDEOS = "UserPreferenceRepository.AUTO_PLAY_VIDEOS"
        const val DISPLAY_APPEARANCE = "UserPreferenceRepository.DISPLAY_APPEARANCE"
    }
}
