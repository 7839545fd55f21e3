/*
 * Builds the video auto-play row from the view model, taking its title from a string resource and
 * its shown value from the current auto-play state.
 */
package com.obdaro.android.ui.settings.views.composables

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.obdaro.android.mln.R
import com.obdaro.android.ui.settings.viewmodel.SettingsViewModel

@Composable
fun LazyItemScope.VideoAutoPlayRowItem(viewModel: SettingsViewModel) {

    // A click only sets the auto-play modal flag on uiState to true, and nothing in this file sets
    // it back.
    SettingsVideoAutoPlayRowView(
        title = stringResource(R.string.settings_auto_play_videos_title),
        currentState = viewModel.uiState.videoAutoPlayState,
        onClick = {
            viewModel.uiState.videoAutoPlayModalVisible = true
        }
    )
}
