/*
 * Shows a modal dialog with Celsius and Fahrenheit radio choices and saves the chosen weather unit
 * through SettingsViewModel. The pending choice lives in a remembered string seeded from
 * currentSelection. The dialog is composed only while isWeatherUnitModalVisible is true. Row and
 * radio taps update just that string. The OK button passes it to the private helper, which saves
 * its list index and clears the flag, while dismissing clears the flag and restores the string at
 * currentSelection.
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
import com.obdaro.android.ui.utils.composables.kCustomDialogButtonStyle
import com.obdaro.android.ui.utils.composables.kCustomDialogTitleStyle

/**
 * currentSelection must be 0 or 1, since it indexes the two-entry optionsList both when seeding
 * and on dismiss; other values throw IndexOutOfBoundsException.
 */
@Composable
fun SettingsWeatherUnitDialog(
    viewModel: SettingsViewModel,
    title: String,
    currentSelection: Int,
) {
    // The saved setting is the position here: 0 for Celsius and 1 for Fahrenheit, so the order
    // must stay in step with saveWeatherUnitSetting.
    val optionsList = listOf(
        stringResource(id = R.string.celsius),
        stringResource(id = R.string.fahrenheit)
    )

    // Read during composition because the OK click runs later, outside composition, where
    // LocalContext is unavailable.
    val context = LocalContext.current

    // The local setter shares its name with the file-level helper; the five-argument call in the
    // OK button resolves to the helper because the setter takes one argument.
    val (selectedOption, onOptionSelected) = remember { mutableStateOf(optionsList[currentSelection]) }

    // remember runs before this check, so the pending choice persists while the dialog is hidden
    // and is reused when it reopens.
    if (viewModel.uiState.isWeatherUnitModalVisible) {
        // Dismissing throws away an unsaved choice; with currentSelection 0, picking Fahrenheit
        // and then dismissing restores Celsius.
        Dialog(
            onDismissRequest = {
                viewModel.uiState.isWeatherUnitModalVisible = false
                onOptionSelected(optionsList[currentSelection])
            }) {
            Surface(
                modifier = Modifier
                    .width(289.dp),
                shape = RoundedCornerShape(16.dp),
                color = Color.White,
            ) {
                Box(contentAlignment = Alignment.TopStart) {
                    Column(
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text(
                            text = title,
                            modifier = Modifier
                                .padding(horizontal = 24.dp, vertical = 21.dp),
                            style = kCustomDialogTitleStyle,
                        )
                        Column {
                            // The row's clickable and the radio's onClick set the same option;
                            // clickable comes before padding and height, so the whole full-width
                            // 45dp row, its 10dp start inset included, responds.
                            optionsList.forEach { option ->
                                Row(
                                    Modifier
                                        .fillMaxWidth()
                                        .clickable { onOptionSelected(option) }
                                        .padding(start = 10.dp)
                                        .height(45.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.Start,
                                ) {
                                    // Selection is decided by string equality on the localized
                                    // labels, so identical labels would both show as selected.
                                    RadioButton(
                                        selected = (option == selectedOption),
                                        onClick = { onOptionSelected(option) },
                                        colors = RadioButtonDefaults.colors(
                                            selectedColor = Color.Black
                                        )
                                    )
                                    Text(
                                        text = option,
                                    )
                                }
                            }
                        }
                        Row(
                            horizontalArrangement = Arrangement.End,
                            verticalAlignment = Alignment.Top,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(end = 16.dp, bottom = 12.dp)
                        ) {
                            // The button text comes from the ok string resource rather than a
                            // shared label lambda, and the click saves the pending choice and
                            // closes the dialog.
                            TextButton(
                                onClick = {
                                    onOptionSelected(viewModel, context, optionsList, selectedOption, onOptionSelected)
                                },
                                content = { Text(text = stringResource(id = R.string.ok)) }
                            )
                        }
                    }
                }
            }
        }
    }
}

// Saves the chosen unit by its index in the options, then closes the dialog.
private fun onOptionSelected(viewModel: SettingsViewModel, context: Context, optionsList: List<String>, selectedOption: String, onOptionSelected: (String) -> Unit) {
    // indexOf turns the label back into the stored value: the Fahrenheit label gives 1, and a
    // label not in the list would give -1.
    viewModel.saveWeatherUnitSetting(context, optionsList.indexOf(selectedOption))
    // Stores the saved label back into the remembered state so the dialog reopens on it.
    onOptionSelected(selectedOption)
    // The flag is cleared only after the save call, so the dialog closes after the setting has
    // been handed off.
    viewModel.uiState.isWeatherUnitModalVisible = false
}

/**
 * A RowScope lambda usable directly as a TextButton content slot, styled by
 * kCustomDialogButtonStyle in the tintColor resource.
 */
private val doneButtonText: @Composable RowScope.() -> Unit = {
    Text(
        text = "Done",
        style = kCustomDialogButtonStyle(color = colorResource(id = R.color.tintColor))
    )
}
