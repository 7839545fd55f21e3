/*
 * Saves the auto-play choice: AutoPlayVideosMapper turns the dialog position into the preference
 * value, which the repository then stores for the context.
 */
package com.obdaro.android.domain

import android.content.Context
import com.obdaro.android.data.preferences.UserPreferenceRepository
import com.obdaro.android.ui.settings.views.composables.model.mapper.AutoPlayVideosMapper
import javax.inject.Inject

class SaveAutoPlaySettingUseCase @Inject constructor(
        private val userPreferenceRepository: UserPreferenceRepository
        ) {

    /** Stores the dialog's option position as its preference value. */
    operator fun invoke(context: Context, position: Int) {
        userPreferenceRepository.saveAutoPlaySetting(
            context, AutoPlayVideosMapper.mapAutoPlayVideoPositionToPreferenceValue(context, position))
    }
}
