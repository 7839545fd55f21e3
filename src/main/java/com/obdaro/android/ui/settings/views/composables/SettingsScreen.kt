/*
 * Builds the settings screen as a Compose list of tappable rows, reading and writing state through
 * the `uiState` of a `SettingsViewModel`. `SettingsScreen` prepares `SettingsRowData` for the
 * plain rows, composes three choice dialogs on every pass, and lays the rows out in a
 * `LazyColumn`, where three rows appear only when their flag is true. The display, auto-play and
 * weather rows show the current enum value as a subtitle, and tapping one sets the matching
 * `show*Dialog` flag in `uiState`. Each dialog wrapper turns the current enum into a position
 * index through a mapper before passing it on. Tapping the version row counts taps and shows
 * snackbars, and the seventh tap sets `debugModeEnabled`.
 */
package com.obdaro.android.ui.settings.views.composables

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.Scaffold
import androidx.compose.material.SnackbarHost
import androidx.compose.material.SnackbarHostState
import androidx.compose.material.Text
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.hilt.navigation.compose.hiltViewModel
import com.obdaro.android.data.settings.model.DisplayAppearanceType
import com.obdaro.android.data.settings.model.VideoAutoPlayType
import com.obdaro.android.data.settings.model.WeatherUnitType
import com.obdaro.android.mln.R
import com.obdaro.android.ui.settings.viewmodel.SettingsViewModel
import com.obdaro.android.ui.settings.views.composables.model.SettingsRowData
import com.obdaro.android.ui.settings.views.composables.model.mapper.AutoPlayVideosMapper
import com.obdaro.android.ui.settings.views.composables.model.mapper.DisplayAppearanceMapper
import com.obdaro.android.ui.settings.views.composables.model.mapper.WeatherUnitMapper
import com.obdaro.android.ui.utils.composables.kCustomSubtitleStyle
import com.obdaro.android.ui.utils.composables.kCustomTitleStyle
import com.obdaro.android.ui.utils.composables.kSettingsBottomPadding
import com.obdaro.android.ui.utils.composables.kSettingsEndPadding
import com.obdaro.android.ui.utils.composables.kSettingsSpaceBetweenText
import com.obdaro.android.ui.utils.composables.kSettingsStartPadding
import com.obdaro.android.ui.utils.composables.kSettingsTopPadding
import kotlinx.coroutines.launch

/**
 * Entry composable for the settings list. The feature flags decide which optional rows are listed,
 * and each click callback is wired to exactly one row.
 */
@Composable
fun SettingsScreen(
    viewModel: SettingsViewModel = hiltViewModel(),
    isCustomizeAlertsEnabled: Boolean = false,
    isDebugModeEnabled: Boolean = false,
    isCCPAEnabled: Boolean = false,
    onCustomizeAlertsClick: () -> Unit = {},
    onPushSettingsClick: () -> Unit = {},
    onHelpClick: () -> Unit = {},
    onDebugMenuClick: () -> Unit = {},
    onFeedbackClick: () -> Unit = {},
    onPrivacyControlsClick: () -> Unit = {},
    onPrivacyPolicyClick: () -> Unit = {},
) {
    val context = LocalContext.current
    // This call sits directly in the composable body rather than in an effect, so it runs on every
    // composition of `SettingsScreen`, not only the first.
    viewModel.loadAutoPlayVideoInitialValue(context)
    // Copies the caller's flag into `uiState` on every composition, so the debug-row check further
    // down starts from `isDebugModeEnabled` each time this function runs.
    viewModel.uiState.debugModeEnabled = isDebugModeEnabled
    val coroutineScope = rememberCoroutineScope()
    // `remember` keeps one `SnackbarHostState` across recompositions, so snackbars launched from
    // the click lambda reach the same host that is drawn inside the `Scaffold`.
    val snackbarHostState = remember { SnackbarHostState() }

    // A plain local, not remembered. It starts again at 0 whenever `SettingsScreen` recomposes,
    // and the version-row lambda built in that pass captures and increments it.
    var clickCounter = 0

    val customizeAlertRowData = SettingsRowData(
        stringResource(R.string.settings_customize_alerts_title),
        stringResource(R.string.settings_customize_alerts_subtitle),
        onCustomizeAlertsClick,
    )

    val pushSettingsRowData = SettingsRowData(
        stringResource(R.string.settings_push_settings_title),
        stringResource(R.string.settings_push_settings_subtitle),
        onPushSettingsClick,
    )

    // The three dialog wrappers are composed on every pass, each given the `viewModel`. The rows
    // below only flip the `show*Dialog` flags in `uiState`.
    DisplaySettingsDialog(viewModel = viewModel)

    ComposeAutoPlayVideosDialog(viewModel = viewModel)

    ComposeWeatherUnitDialog(viewModel = viewModel)

    val helpRowData = SettingsRowData(
        stringResource(R.string.settings_help_title),
        stringResource(R.string.settings_help_subtitle),
        onHelpClick,
    )
    val debugModeRowData = SettingsRowData(
        stringResource(R.string.settings_debug_menu_title),
        stringResource(R.string.settings_debug_menu_subtitle),
        onDebugMenuClick,
    )
    val feedbackRowData = SettingsRowData(
        stringResource(R.string.settings_feedback_title),
        stringResource(R.string.settings_feedback_subtitle),
        onFeedbackClick,
    )

    val privacyControlsData = SettingsRowData(
        stringResource(R.string.settings_privacy_controls_title),
        stringResource(R.string.settings_privacy_controls_subtitle),
        onPrivacyControlsClick,
    )

    val privacyPolicyData = SettingsRowData(
        stringResource(R.string.settings_privacy_policy_title),
        stringResource(R.string.settings_privacy_policy_subtitle),
        onPrivacyPolicyClick,
    )

    // Both strings are resolved here because `stringResource` is composable and cannot be called
    // from inside the non-composable `onClickAction` lambda.
    val debugModeEnabledStringSnackBar = stringResource(R.string.entering_debug_mode)
    val debugModeEnabledString = stringResource(R.string.enable_debug_mode)

    // Tapping the version row seven times turns debug mode on
    val appVersionRowData = SettingsRowData(
        title = stringResource(R.string.settings_app_version_title),
        subtitle = "v5.12.12(v5.12.12)",
        onClickAction = {
            clickCounter++
            if (clickCounter in 5..6) {
                // Only taps 5 and 6 reach this branch. The remaining count is `7 - clickCounter`,
                // so tap 5 formats 2 into the message and tap 6 formats 1. `showSnackbar`
                // suspends, so it needs a coroutine from the remembered scope.
                coroutineScope.launch {
                    snackbarHostState.showSnackbar(
                        String.format(debugModeEnabledStringSnackBar, 7 - clickCounter),
                    )
                }
            }
            if (clickCounter == 7) {
                // Reached only on the seventh tap. Taps 8 and later match neither condition and do
                // nothing.
                viewModel.uiState.debugModeEnabled = true
                coroutineScope.launch {
                    snackbarHostState.showSnackbar(debugModeEnabledString)
                }
            }
        },
    )

    // The `Scaffold` content lambda holds both the list and the snackbar host. The list is padded
    // by the `paddingValues` the `Scaffold` supplies.
    Scaffold(
        backgroundColor = MaterialTheme.colorScheme.background,
    ) { paddingValues ->
        LazyColumn(
            modifier = Modifier.padding(paddingValues),
        ) {
            // The row order in the list is fixed. The customize-alerts, debug and privacy-controls
            // items are added only when their flag is true.
            if (isCustomizeAlertsEnabled) {
                item { SettingsRowView(customizeAlertRowData) }
            }
            item { SettingsRowView(pushSettingsRowData) }
            item {
                // Shows the current `displayAppearanceState` as the subtitle. The tap only sets
                // the dialog flag and does not change the value itself.
                DisplaySettingsRowView(
                    title = stringResource(R.string.settings_display_settings_title),
                    displayAppearanceType = viewModel.uiState.displayAppearanceState,
                    onClick = { viewModel.uiState.showDisplayAppearanceDialog = true },
                )
            }
            item {
                SettingsVideoAutoPlayRowView(
                    title = stringResource(R.string.settings_auto_play_videos_title),
                    videoAutoPlayType = viewModel.uiState.videoAutoPlayState,
                    onClick = { viewModel.uiState.showAutoPlayVideosDialog = true },
                )
            }
            item {
                SettingsWeatherUnitRowView(
                    title = stringResource(R.string.settings_weather_units_title),
                    weatherUnitType = viewModel.uiState.weatherUnitTypeState,
                    onClick = { viewModel.uiState.showWeatherUnitDialog = true },
                )
            }
            item { SettingsRowView(helpRowData) }
            // Read while the `LazyColumn` content is built, so the debug row is listed only when
            // `debugModeEnabled` is true during that composition.
            if (viewModel.uiState.debugModeEnabled) {
                item { SettingsRowView(debugModeRowData) }
            }
            item { SettingsRowView(feedbackRowData) }
            if (isCCPAEnabled) {
                item { SettingsRowView(privacyControlsData) }
            }
            item { SettingsRowView(privacyPolicyData) }
            item { SettingsRowView(appVersionRowData) }
        }
        // Shows the snackbars that the version-row taps queue on `snackbarHostState`.
        SnackbarHost(
            hostState = snackbarHostState,
        )
    }
}

/**
 * Converts the current appearance enum into a list position using `DisplayAppearanceMapper`, then
 * hands that index and the title to the dialog along with the `viewModel`.
 */
@Composable
fun DisplaySettingsDialog(viewModel: SettingsViewModel) {
    val displaySettingIndexSelected =
        DisplayAppearanceMapper.mapDisplaySettingValueToPosition(viewModel.uiState.displayAppearanceState)
    SettingsDisplayAppearanceDialog(
        viewModel,
        stringResource(R.string.settings_display_settings_title),
        displaySettingIndexSelected,
    )
}

/**
 * Same pattern as the display dialog, using `AutoPlayVideosMapper` on `videoAutoPlayState` to get
 * the selected index.
 */
@Composable
fun ComposeAutoPlayVideosDialog(viewModel: SettingsViewModel) {
    val videoAutoPlayIndexSelected =
        AutoPlayVideosMapper.mapAutoPlayVideoValueToPosition(viewModel.uiState.videoAutoPlayState)
    SettingsVideoAutoPlayDialog(
        viewModel,
        stringResource(R.string.settings_auto_play_videos_title),
        videoAutoPlayIndexSelected,
    )
}

/**
 * Same pattern again, mapping `weatherUnitTypeState` to a position with `WeatherUnitMapper`.
 */
@Composable
fun ComposeWeatherUnitDialog(viewModel: SettingsViewModel) {
    val weatherUnitSetting =
        WeatherUnitMapper.mapWeatherUnitEnumToPosition(viewModel.uiState.weatherUnitTypeState)
    SettingsWeatherUnitDialog(
        viewModel,
        stringResource(R.string.settings_weather_units_title),
        weatherUnitSetting,
    )
}

/**
 * Generic two-line row: the title sits above the subtitle, and the whole row runs `onClickAction`
 * when tapped.
 */
@Composable
fun SettingsRowView(settingElement: SettingsRowData) {
    // `clickable` comes before `padding` in the modifier chain, so the padded margin is part of
    // the tap target. Reversing the order would shrink the tappable area to the text block.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable {
                settingElement.onClickAction.invoke()
            }
            .padding(
                start = kSettingsStartPadding,
                top = kSettingsTopPadding,
                end = kSettingsEndPadding,
                bottom = kSettingsBottomPadding,
            ),
    ) {
        Text(
            modifier = Modifier.padding(bottom = kSettingsSpaceBetweenText),
            text = settingElement.title,
            color = MaterialTheme.colorScheme.onSurface,
            style = kCustomTitleStyle,
        )

        Text(
            text = settingElement.subtitle,
            color = MaterialTheme.colorScheme.onSurface,
            style = kCustomSubtitleStyle,
        )
    }
}

/**
 * Row whose subtitle is chosen from the auto-play enum rather than passed in as text.
 */
@Composable
fun SettingsVideoAutoPlayRowView(
    title: String,
    videoAutoPlayType: VideoAutoPlayType,
    onClick: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable {
                onClick.invoke()
            }
            .padding(
                start = kSettingsStartPadding,
                top = kSettingsTopPadding,
                end = kSettingsEndPadding,
                bottom = kSettingsBottomPadding,
            ),
    ) {
        Text(
            modifier = Modifier.padding(bottom = kSettingsSpaceBetweenText),
            text = title,
            color = MaterialTheme.colorScheme.onSurface,
            style = kCustomTitleStyle,
        )
        // `ENABLED` and `WIFI_ONLY` each get their own string. The `else` branch covers every
        // other value, so any value besides those two shows the disabled text.
        Text(
            text = stringResource(
                id =
                when (videoAutoPlayType) {
                    VideoAutoPlayType.ENABLED -> R.string.enabled
                    VideoAutoPlayType.WIFI_ONLY -> R.string.wifi_only
                    else -> R.string.disabled
                },
            ),
            color = MaterialTheme.colorScheme.onSurface,
            style = kCustomSubtitleStyle,
        )
    }
}

/**
 * Row whose subtitle reflects the weather unit enum.
 */
@Composable
fun SettingsWeatherUnitRowView(
    title: String,
    weatherUnitType: WeatherUnitType,
    onClick: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable {
                onClick.invoke()
            }
            .padding(
                start = kSettingsStartPadding,
                top = kSettingsTopPadding,
                end = kSettingsEndPadding,
                bottom = kSettingsBottomPadding,
            ),
    ) {
        Text(
            modifier = Modifier.padding(bottom = kSettingsSpaceBetweenText),
            text = title,
            color = MaterialTheme.colorScheme.onSurface,
            style = kCustomTitleStyle,
        )
        // Only `CELSIUS` shows the Celsius text. Every other enum value falls through to
        // Fahrenheit.
        Text(
            text = stringResource(
                id =
                if (weatherUnitType == WeatherUnitType.CELSIUS) {
                    R.string.celsius
                } else {
                    R.string.fahrenheit
                },
            ),
            color = MaterialTheme.colorScheme.onSurface,
            style = kCustomSubtitleStyle,
        )
    }
}

/**
 * Row whose subtitle reflects the display appearance enum.
 */
@Composable
fun DisplaySettingsRowView(
    title: String,
    displayAppearanceType: DisplayAppearanceType,
    onClick: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable {
                onClick.invoke()
            }
            .padding(
                start = kSettingsStartPadding,
                top = kSettingsTopPadding,
                end = kSettingsEndPadding,
                bottom = kSettingsBottomPadding,
            ),
    ) {
        Text(
            modifier = Modifier.padding(bottom = kSettingsSpaceBetweenText),
            text = title,
            color = MaterialTheme.colorScheme.onSurface,
            style = kCustomTitleStyle,
        )
        // `LIGHT` and `DARK` map to their own strings. Every other value, through the `else`
        // branch, shows the system-appearance text.
        Text(
            text = stringResource(
                id =
                when (displayAppearanceType) {
                    DisplayAppearanceType.LIGHT -> R.string.appearance_light_text
                    DisplayAppearanceType.DARK -> R.string.appearance_dark_text
                    else -> R.string.appearance_system_text
                },
            ),
            color = MaterialTheme.colorScheme.onSurface,
            style = kCustomSubtitleStyle,
        )
    }
}
