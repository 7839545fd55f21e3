package com.obdaro.android.ui.test.view.fragment

import android.content.SharedPreferences
import com.google.common.base.Optional
import androidx.fragment.app.Fragment

/** The tester's advanced settings: overrides that win over the app's own settings. */
class AdvancedSettingsFragment : Fragment() {
    /** How the paywall is forced: not at all, off, or to its debug service. */
    enum class PaywallOverride { NONE, OFF, DEBUG }

    companion object {
        /**
         * These key strings are what is stored; changing one loses values already saved.
         */
        private const val PREFS_TESTER_PAYWALL_OVERRIDE = "PREFS_TESTER_PAYWALL_OVERRIDE"
        private const val PREFS_TESTER_DISABLE_ADS = "PREFS_TESTER_DISABLE_ADS"
        private const val PREFS_TESTER_ROOT_MODE = "PREFS_TESTER_ROOT_MODE"
        private const val PREFS_TESTER_FRONT_PAGE_STYLE = "PREFS_TESTER_FRONT_PAGE_STYLE"

        /** The preference keys of the overrides, cleared when the tester selects another app. */
        @JvmField
        val DEBUG_OVERRIDE_KEYS = listOf(PREFS_TESTER_PAYWALL_OVERRIDE, PREFS_TESTER_DISABLE_ADS, PREFS_TESTER_ROOT_MODE, PREFS_TESTER_FRONT_PAGE_STYLE)

        /**
         * An unknown or missing stored name falls back to NONE, so renaming an enum constant
         * silently drops a saved override.
         */
        @JvmStatic
        fun getPaywallOverride(preferences: SharedPreferences): PaywallOverride =
            preferences.getString(PREFS_TESTER_PAYWALL_OVERRIDE, null)
                ?.let { name -> PaywallOverride.values().firstOrNull { it.name == name } }
                ?: PaywallOverride.NONE

        /** The root mode the tester forces ("-1" for the front page, else a category id), if any. */
        @JvmStatic
        fun getOverrideRootModeString(preferences: SharedPreferences): Optional<String> =
            Optional.fromNullable(preferences.getString(PREFS_TESTER_ROOT_MODE, null))

        /**
         * Defaults to false, so ads stay on unless the tester set the flag.
         */
        @JvmStatic
        fun shouldDisableAds(preferences: SharedPreferences): Boolean =
            preferences.getBoolean(PREFS_TESTER_DISABLE_ADS, false)

        /** The front page style the tester forced, absent when the app's setting is used. */
        @JvmStatic
        fun getOverrideFrontPageStyleString(preferences: SharedPreferences): Optional<String> =
            Optional.fromNullable(preferences.getString(PREFS_TESTER_FRONT_PAGE_STYLE, null))
    }
}
