/*
 * Reads the stored auto-play preference for the given context and turns it into a
 * VideoAutoPlayType through AutoPlayVideosMapper, which also receives the context.
 */
package com.obdaro.android.domain

import android.content.Context
import com.obdaro.android.data.preferences.UserPreferenceRepository
import com.obdaro.android.data.settings.model.VideoAutoPlayType
import com.obdaro.android.ui.settings.views.composables.model.mapper.AutoPlayVideosMapper
import javax.inject.Inject

class LoadAutoPlaySettingUseCase @Inject constructor(
        private val userPreferenceRepository: UserPreferenceRepository
        ) {

    operator fun invoke(context: Context): VideoAutoPlayType =
        AutoPlayVideosMapper.mapAutoPlayVideosPreferenceToEnum(context, userPreferenceRepository.getAutoPlaySetting(context))
}
