package com.obdaro.android.data.privacymanager

import android.app.Activity
import androidx.appcompat.app.AppCompatActivity

/**
 * An external consent-management provider: it owns the privacy settings screen and tells the app
 * when the user's choice changes.
 */
interface PrivacyManagementProviderRepository {

    fun showSettingsScreen(activity: AppCompatActivity)

    /** The listener receives true when the user accepts tracking. */
    fun startChangeListener(activity: Activity, listener: (Boolean) -> Unit)

    /**
     * Ends what startChangeListener began for the same activity.
     */
    fun stopChangeListener(activity: Activity)
}
