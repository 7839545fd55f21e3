package com.obdaro.android.data.privacymanager.onetrust

import android.app.Activity
import androidx.appcompat.app.AppCompatActivity
import com.obdaro.android.data.privacymanager.PrivacyManagementProviderRepository
import javax.inject.Inject
import timber.log.Timber

/**
 * OneTrust as the external consent provider. The OneTrust SDK is not part of this build, so the
 * repository only logs what it would show or listen for; consent changes then come from the app's
 * own privacy controls.
 */
class OneTrustRepository @Inject constructor() : PrivacyManagementProviderRepository {

    /**
     * Only logs; the user sees no settings screen.
     */
    override fun showSettingsScreen(activity: AppCompatActivity) {
        Timber.w("OneTrust: settings screen requested from %s, SDK not available", activity.javaClass.simpleName)
    }

    /**
     * The listener is stored nowhere and never called, so no consent change reaches the app
     * through this provider.
     */
    override fun startChangeListener(activity: Activity, listener: (Boolean) -> Unit) {
        Timber.d("OneTrust: listening for consent changes in %s", activity.javaClass.simpleName)
    }

    override fun stopChangeListener(activity: Activity) {
        Timber.d("OneTrust: stopped listening in %s", activity.javaClass.simpleName)
    }
}
