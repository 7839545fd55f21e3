/*
 * Renders the feedback row of the settings list by passing the caller's prepared row data
 * unchanged to SettingsRowView.
 */
package com.obdaro.android.ui.settings.views.composables

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.obdaro.android.ui.settings.views.composables.model.SettingsRowData

@Composable
fun LazyItemScope.FeedbackRowItem(
    feedbackRowData: SettingsRowData
) {
    SettingsRowView(feedbackRowData)
}
