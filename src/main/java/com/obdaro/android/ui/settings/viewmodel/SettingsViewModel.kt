/*
 * Backs the settings screen. Three stored preferences are read into SettingsUiState's Compose
 * state and written back when a dialog choice arrives as a list position. Auto-play and display
 * appearance go through their load and save use cases with a Context. The weather unit lives in
 * the state of the weather module from ModuleManager, so the load call and the weather save need
 * that module set first or they throw.
 */
package com.obdaro.android.ui.settings.viewmodel

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import com.obdaro.android.data.settings.model.DisplayAppearanceType
import com.obdaro.android.data.settings.model.VideoAutoPlayType
import com.obdaro.android.data.settings.model.WeatherUnitType
import com.obdaro.android.domain.LoadAutoPlaySettingUseCase
import com.obdaro.android.domain.LoadDisplayAppearanceUseCase
import com.obdaro.android.domain.SaveAutoPlaySettingUseCase
import com.obdaro.android.domain.SaveDisplayAppearanceUseCase
import com.obdaro.android.ui.application.ModuleManager
import com.obdaro.android.ui.settings.views.composables.model.mapper.AutoPlayVideosMapper
import com.obdaro.android.ui.settings.views.composables.model.mapper.DisplayAppearanceMapper
import com.obdaro.android.ui.settings.views.composables.model.mapper.WeatherUnitMapper
import com.obdaro.mlndata.weather.service.WeatherService
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

@HiltViewModel
class SettingsViewModel @Inject constructor(
    private val loadAutoPlaySettingUseCase: LoadAutoPlaySettingUseCase,
    private val saveAutoPlaySettingUseCase: SaveAutoPlaySettingUseCase,
    private val loadDisplayAppearanceUseCase: LoadDisplayAppearanceUseCase,
    private val saveDisplayAppearanceUseCase: SaveDisplayAppearanceUseCase,
) : ViewModel() {

    val uiState = SettingsUiState()

    /** Reads the stored settings into the rows' state. */
    fun loadAutoPlayVideoInitialValue(context: Context) {
        uiState.videoAutoPlayState = loadAutoPlaySettingUseCase(context)
        uiState.displayAppearanceState = loadDisplayAppearanceUseCase(context)
        // Only METRIC maps to Celsius; any other unit is shown as Fahrenheit.
        uiState.weatherUnitTypeState =
            if (ModuleManager.weatherModule.state.temperatureUnit == WeatherService.Units.METRIC) {
                WeatherUnitType.CELSIUS
            } else {
                WeatherUnitType.FAHRENHEIT
            }
    }

    fun saveDisplayAppearanceSetting(context: Context, position: Int) {
        // The state is set first and then saved, so the use case receives the mapped enum rather
        // than the raw position.
        uiState.displayAppearanceState = DisplayAppearanceMapper.mapDisplaySettingPositionToEnum(position)
        saveDisplayAppearanceUseCase(context, uiState.displayAppearanceState)
    }

    fun saveAutoPlayVideosSetting(context: Context, position: Int) {
        // Unlike appearance, the raw position is saved and the state is mapped from it afterwards;
        // both still come from the same position.
        saveAutoPlaySettingUseCase(context, position)
        uiState.videoAutoPlayState = AutoPlayVideosMapper.mapAutoPlayVideoPositionToEnum(position)
    }

    /** The unit is kept in the weather module's state, which the weather screens read. */
    fun saveWeatherUnitSetting(context: Context, position: Int) {
        uiState.weatherUnitTypeState = WeatherUnitMapper.mapWeatherUnitPositionToEnum(position)
        // The position is mapped to the enum and the enum to the module's unit, so the row's state
        // and the weather screens change together.
        ModuleManager.weatherModule.state.temperatureUnit =
            WeatherUnitMapper.mapWeatherPreferenceValueToTemperatureUnit(uiState.weatherUnitTypeState)
    }

    /** The screen's state; the rows set a dialog's show flag and the dialog clears it. */
    class SettingsUiState {
        /**
         * The first four fields hold the chosen values and start at these defaults until the load
         * call replaces three of them.
         */
        var debugModeEnabled by mutableStateOf(false)
        var displayAppearanceState by mutableStateOf(DisplayAppearanceType.SYSTEM)
        var videoAutoPlayState by mutableStateOf(VideoAutoPlayType.ENABLED)
        var weatherUnitTypeState by mutableStateOf(WeatherUnitType.FAHRENHEIT)
        var isDisplayAppearanceModalVisible by mutableStateOf(false)
        var isVideoAutoPlayModalVisible by mutableStateOf(false)
        var isWeatherUnitModalVisible by mutableStateOf(false)
        /**
         * These delegate to the modal flags through property references, so each show flag and its
         * modal-visible flag read and write the same state.
         */
        var showDisplayAppearanceDialog by this::isDisplayAppearanceModalVisible
        var showAutoPlayVideosDialog by this::isVideoAutoPlayModalVisible
        var showWeatherUnitDialog by this::isWeatherUnitModalVisible
    }
}
