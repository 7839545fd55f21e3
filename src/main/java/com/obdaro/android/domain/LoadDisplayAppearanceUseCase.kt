/*
 * Returns the display appearance exactly as the repository reads it for the given context; any
 * default for an unset value comes from the repository.
 */
package com.obdaro.android.domain

import android.content.Context
import com.obdaro.android.data.preferences.UserPreferenceRepository
import com.obdaro.android.data.settings.model.DisplayAppearanceType
import javax.inject.Inject

class LoadDisplayAppearanceUseCase @Inject constructor(
        private val userPreferenceRepository: UserPreferenceRepository
        ) {

    operator fun invoke(context: Context): DisplayAppearanceType = userPreferenceRepository.getDisplayAppearance(context)
}
