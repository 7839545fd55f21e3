/*
 * Stores the chosen display appearance through the repository as it is passed in, so the
 * repository alone decides how it is persisted.
 */
package com.obdaro.android.domain

import android.content.Context
import com.obdaro.android.data.preferences.UserPreferenceRepository
import com.obdaro.android.data.settings.model.DisplayAppearanceType
import javax.inject.Inject

class SaveDisplayAppearanceUseCase @Inject constructor(
        private val userPreferenceRepository: UserPreferenceRepository
        ) {

    operator fun invoke(context: Context, value: DisplayAppearanceType) {
        userPreferenceRepository.saveDisplayAppearance(context, value)
    }
}
