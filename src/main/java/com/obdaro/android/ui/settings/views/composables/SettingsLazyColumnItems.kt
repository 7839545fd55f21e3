/*
 * Adds the settings screen's rows to a lazy list, and the order of the item calls is the order in
 * which the rows appear. Most rows are always added. Three groups depend on a condition: the
 * customize-alerts and push rows need isCustomizeAlertsEnabled, the debug and feedback rows need
 * the view model's isDebugModeEnabled, and the privacy-controls row needs isCCPAEnabled.
 */
package com.obdaro.android.ui.settings.views.composables

import androidx.compose.foundation.lazy.LazyListScope
import com.obdaro.android.ui.settings.viewmodel.SettingsViewModel
import com.obdaro.android.ui.settings.views.composables.model.SettingsRowData

fun LazyListScope.SettingsLazyColumnItems(
    isCustomizeAlertsEnabled: Boolean,
    viewModel: SettingsViewModel,
    isCCPAEnabled: Boolean,
    customizeAlertsRowData: SettingsRowData,
    pushSettingsRowData: SettingsRowData,
    helpRowData: SettingsRowData,
    debugMenuRowData: SettingsRowData,
    feedbackRowData: SettingsRowData,
    privacyControlsData: SettingsRowData,
    privacyPolicyData: SettingsRowData,
    appVersionRowData: SettingsRowData
) {
    if (isCustomizeAlertsEnabled) {
        item { CustomizeAlertsRowItem(customizeAlertsRowData) }
        item { PushSettingsRowItem(pushSettingsRowData) }
    }

    item { ViewModelRowItem(viewModel) }
    item { ViewModelRowItemTwo(viewModel) }
    item { ViewModelRowItemThree(viewModel) }
    item { HelpRowItem(helpRowData) }

    // The debug flag is read from the view model's current uiState each time this builder runs,
    // not from a parameter.
    if (viewModel.uiState.isDebugModeEnabled) {
        item { DebugMenuRowItem(debugMenuRowData) }
        item { FeedbackRowItem(feedbackRowData) }
    }

    if (isCCPAEnabled) {
        item { SettingsRowView(privacyControlsData) }
    }

    item { PrivacyPolicyRowItem(privacyPolicyData) }
    item { AppVersionRowItem(appVersionRowData) }
}
