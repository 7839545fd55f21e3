package com.obdaro.android.domain

import android.content.Context
import com.obdaro.android.data.privacymanager.PrivacyManagementProviderRepository
import com.obdaro.android.data.privacymanager.PrivacyManager
import com.obdaro.android.data.privacymanager.onetrust.OneTrustRepository
import com.obdaro.mlndata.content.warden.ContentWarden
import timber.log.Timber

/**
 * Builds the app's PrivacyManager from its settings: the setting PRIVACY_PROVIDER names an
 * external consent provider ("onetrust"); without it the app's own CCPA controls are used.
 */
object GetPrivacyManagerUseCase {

    fun init(context: Context, settings: ContentWarden, ignoreExternalProvider: Boolean): PrivacyManager {
        // Trimmed and lowercased, so " OneTrust " matches "onetrust".
        val providerName = settings.getSettingForKey("PRIVACY_PROVIDER").orNull()?.trim()?.lowercase()
        val provider: PrivacyManagementProviderRepository? = when {
            // ignoreExternalProvider wins over any setting. A blank value trims to empty and
            // counts as unset.
            ignoreExternalProvider || providerName.isNullOrEmpty() -> null
            providerName == "onetrust" -> OneTrustRepository()
            else -> {
                // An unknown name does not fail; it falls back to the app's own controls.
                Timber.w("Privacy: unknown provider %s, using the app's own controls", providerName)
                null
            }
        }
        return PrivacyManager(provider)
    }
}
