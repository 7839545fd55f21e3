/*
 * Stores a new app id, and in test builds clears the tester's debug overrides when the stored id
 * actually changed.
 */
package com.obdaro.android.domain

import android.content.Context
import com.obdaro.android.data.preferences.UserPreferenceRepository
import com.obdaro.android.data.tester.TesterRepository
import com.obdaro.android.mln.BuildConfig
import javax.inject.Inject

class UpdateAppIdUseCase @Inject constructor(
        private val sharedPreferencesRepository: UserPreferenceRepository,
        private val testerRepository: TesterRepository
        ) {

    operator fun invoke(context: Context, appId: String) {
        // updateAppId is the first operand, so it always runs. TEST_MODE is checked only when
        // updateAppId returns true.
        if (sharedPreferencesRepository.updateAppId(context, appId) && BuildConfig.TEST_MODE) {
            // the appId changed, so the tester's debug overrides are cleared
            testerRepository.clearDebugOverrides(context)
        }
    }
}
