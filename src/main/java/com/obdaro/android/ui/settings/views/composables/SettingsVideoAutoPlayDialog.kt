/*
 * Shows a modal dialog with three radio choices for video autoplay (enabled, Wi-Fi only, disabled)
 * and saves the chosen one through SettingsViewModel. A remembered string, seeded from
 * currentSelection, holds the pending choice. The dialog is composed only while
 * isVideoAutoPlayModalVisible is true. Row and radio taps change just that string. The Done button
 * hands it to the private helper, which maps it to its list index, saves it with the Context
 * captured during composition and clears the visibility flag.
 */
package com.obdaro.android.ui.settings.views.composables

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.RadioButton
import androidx.compose.material.RadioButtonDefaults
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.obdaro.android.mln.R
import com.obdaro.android.ui.settings.viewmodel.SettingsViewModel
import com.obdaro.android.ui.utils.composables.kCustomDialogTitleStyle
import com.obdaro.android.ui.utils.composables.kCustomDialogButtonStyle

/**
 * currentSelection must lie in 0 to 2, since it indexes optionsList when seeding the state and
 * again on dismiss; anything else throws IndexOutOfBoundsException.
 */
@Composable
fun SettingsVideoAutoPlayDialog(
    viewModel: SettingsViewModel,
    title: String,
    currentSelection: Int,
) {
    // Position in this list is the saved value: 0 enabled, 1 Wi-Fi only, 2 disabled, so the order
    // must match how saveAutoPlayVideosSetting reads the index.
    val optionsList = listOf(
        stringResource(R.string.enabled),
        stringResource(R.string.wifi_only),
        stringResource(R.string.disabled)
    )

    // Captured during composition because the Done click handler runs outside it and cannot read
    // LocalContext itself.
    val context = LocalContext.current
    // Seeded once on first composition, even while the dialog is hidden, because remember sits
    // outside the visibility check; with no key, later changes to currentSelection are not picked
    // up until a dismiss resets it.
    val (selectedOption, setSelectedOption) = remember { mutableStateOf(optionsList[currentSelection]) }

    // Only the Dialog sits inside this check, so the pending choice above survives while the
    // dialog is closed and reopens with its last value.
    if (viewModel.uiState.isVideoAutoPlayModalVisible) {
        Dialog(
            onDismissRequest = {
                // Dismissing discards the pending choice and restores the saved one
                viewModel.uiState.isVideoAutoPlayModalVisible = false
                setSelectedOption(optionsList[currentSelection])
            }
        ) {
            Surface(
                modifier = Modifier
                    .width(289.dp),
                shape = RoundedCornerShape(16.dp),
                color = Color.White
            ) {
                Box(
                    contentAlignment = Alignment.TopStart
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                    ) {
                        Text(
                            text = title,
                            modifier = Modifier
                                .padding(horizontal = 24.dp, vertical = 21.dp),
                            style = kCustomDialogTitleStyle
                        )

                        Column {
                            // The row's clickable and the radio's onClick both set the same
                            // option; clickable is applied before padding and height, so the
                            // full-width 45dp row including its 10dp start inset is tappable.
                            optionsList.forEach { option ->
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clickable { setSelectedOption(option) }
                                        .padding(start = 10.dp)
                                        .height(45.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.Start
                                ) {
                                    // Matching by string equality means two options with the same
                                    // localized text would both appear selected.
                                    RadioButton(
                                        selected = (option == selectedOption),
                                        onClick = { setSelectedOption(option) },
                                        colors = RadioButtonDefaults.colors(selectedColor = Color.Black)
                                    )
                                    Text(text = option)
                                }
                            }
                        }

                        // Right-aligns the single action button with 16dp end and 12dp bottom
                        // padding, below the option rows.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(end = 16.dp, bottom = 12.dp),
                            verticalAlignment = Alignment.Top,
                            horizontalArrangement = Arrangement.End
                        ) {
                            // The Done button confirms the pending choice by saving it and closing
                            // the dialog.
                            TextButton(
                                onClick = {
                                    onOptionSelected(
                                        viewModel,
                                        context,
                                        optionsList,
                                        selectedOption,
                                        setSelectedOption
                                    )
                                },
                                content = doneButtonText
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Maps the pending string to its index and saves it; indexOf gives the first match, so picking the
 * Wi-Fi-only string saves 1, and a string missing from the list saves -1.
 */
private fun onOptionSelected(
    viewModel: SettingsViewModel,
    context: Context,
    optionsList: List<String>,
    selectedOption: String,
    onOptionSelected: (String) -> Unit,
) {
    viewModel.saveAutoPlayVideosSetting(context, optionsList.indexOf(selectedOption))
    // Stores the saved value back into the remembered state so the next opening shows it.
    onOptionSelected(selectedOption)
    // Clearing the flag after the save closes the dialog on the next read of uiState by the
    // composable.
    viewModel.uiState.isVideoAutoPlayModalVisible = false
}

/**
 * A RowScope lambda so it can be passed straight as the Done button's content, styled by
 * kCustomDialogButtonStyle and tinted with the tintColor resource.
 */
private val doneButtonText: @Composable RowScope.() -> Unit = {
    Text(
        text = "Done",
        style = kCustomDialogButtonStyle(color = colorResource(id = R.color.tintColor))
    )
}
