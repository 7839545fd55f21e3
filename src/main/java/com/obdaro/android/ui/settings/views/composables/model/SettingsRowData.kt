package com.obdaro.android.ui.settings.views.composables.model

/** One settings row: a title over a subtitle, and what a tap on it does. */
data class SettingsRowData(
    val title: String,
    val subtitle: String,
    val onClickAction: () -> Unit,
)
