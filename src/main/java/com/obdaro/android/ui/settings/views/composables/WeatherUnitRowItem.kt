/*
 * Builds the weather-units row from the view model, taking its title from a string resource and
 * its shown value from the current unit-type state.
 */
package com.obdaro.android.ui.settings.views.composables

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.obdaro.android.mln.R
import com.obdaro.android.ui.settings.viewmodel.SettingsViewModel

@Composable
fun LazyItemScope.WeatherUnitRowItem(viewModel: SettingsViewModel) {
    // A click only sets the weather-unit modal flag on uiState to true, and nothing in this file
    // sets it back.
    SettingsWeatherUnitRowView(
        title = stringResource(R.string.settings_weather_units_title),
        currentState = viewModel.uiState.weatherUnitTypeState,
        onClick = {
            viewModel.uiState.weatherUnitModalVisible = true
        }
    )
}
