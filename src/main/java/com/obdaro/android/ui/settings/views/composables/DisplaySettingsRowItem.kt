/*
 * Builds the display-settings row from the view model, taking its title from a string resource and
 * its shown value from the current display-appearance state.
 */
package com.obdaro.android.ui.settings.views.composables

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.obdaro.android.mln.R
import com.obdaro.android.ui.settings.viewmodel.SettingsViewModel

@Composable
fun LazyItemScope.DisplaySettingsRowItem(viewModel: SettingsViewModel) {
    // A click only sets the display-appearance modal flag on uiState to true, and nothing in this
    // file sets it back.
    DisplaySettingsRowView(
        title = stringResource(R.string.settings_display_settings_title),
        currentState = viewModel.uiState.displayAppearanceState,
        onClick = {
            viewModel.uiState.displayAppearanceModalVisible = true
        }
    )
}
