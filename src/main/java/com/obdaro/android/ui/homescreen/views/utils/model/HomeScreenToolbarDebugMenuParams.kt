package com.obdaro.android.ui.homescreen.views.utils.model

import androidx.compose.runtime.MutableState
import com.obdaro.android.ui.homescreen.views.utils.StyleTypes

/** The toolbar's debug menu: the checkboxes' first states and the items' actions. */
class HomeScreenToolbarDebugMenuParams(
    val isInvertedColor: Boolean,
    val isShowHiddenContentActive: Boolean,
    val isWeatherVisible: MutableState<Boolean>,
    val onSelectAppClick: () -> Unit,
    val onSetTintColorClick: () -> Unit,
    val onInvertTintColorClick: (Boolean) -> Unit,
    val onShowHiddenContentClick: (Boolean) -> Unit,
    val onReloadAppContentClick: () -> Unit,
    val onDeveloperSettingsClick: () -> Unit,
    val onShowWeatherClick: (Boolean) -> Unit,
    val onStyleSelected: (StyleTypes?) -> Unit
)
