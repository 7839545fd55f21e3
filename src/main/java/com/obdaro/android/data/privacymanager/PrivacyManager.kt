package com.obdaro.android.data.privacymanager

import android.app.Activity
import android.content.Context
import androidx.preference.PreferenceManager
import timber.log.Timber

/**
 * The app's privacy state: whether an external consent provider handles privacy, and the user's
 * tracking choice, which is stored as the IAB US Privacy (CCPA) string that ad SDKs read from the
 * default shared preferences.
 */
class PrivacyManager(val privacyProvider: PrivacyManagementProviderRepository?) {

    /**
     * True whenever a provider is given, whatever that provider does.
     */
    val useExternProvider: Boolean
        get() = privacyProvider != null

    fun startChangeListener(activity: Activity, listener: (Boolean) -> Unit) {
        privacyProvider?.startChangeListener(activity, listener)
    }

    fun stopChangeListener(activity: Activity) {
        privacyProvider?.stopChangeListener(activity)
    }

    /**
     * Stores the choice: version 1, notice given, opted out unless accepted, not under the LSPA.
     */
    fun updateTracking(context: Context, accepted: Boolean) {
        val usPrivacy = if (accepted) US_PRIVACY_ACCEPTED else US_PRIVACY_OPTED_OUT
        // apply() writes to disk in the background, but the new value is readable from these
        // preferences at once.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString(US_PRIVACY_KEY, usPrivacy)
            .apply()
        Timber.d("Privacy: tracking %s (%s)", if (accepted) "accepted" else "declined", usPrivacy)
    }

    companion object {
        /**
         * This key is fixed by the IAB standard; under another name the ad SDKs would not find the
         * string.
         */
        const val US_PRIVACY_KEY = "IABUSPrivacy_String"
        private const val US_PRIVACY_ACCEPTED = "1YNN"
        const val US_PRIVACY_OPTED_OUT = "1YYN"
    }
}
