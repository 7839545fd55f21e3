/*
 * Shows a modal radio-button dialog for picking light, dark or system appearance and saves the
 * pick through SettingsViewModel. The composable holds the pending pick as a remembered string
 * seeded from currentSelection. It composes the dialog only while the view model's
 * isDisplayAppearanceModalVisible flag is true. Tapping a row or its radio button changes only
 * that string. Save passes the string to the private helper, which turns it back into an index,
 * stores it and clears the flag, while dismissing clears the flag and restores the string at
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
 * currentSelection indexes optionsList directly, both when seeding the state and on dismiss, so it
 * must be 0, 1 or 2; any other value throws IndexOutOfBoundsException.
 */
@Composable
fun SettingsDisplayAppearanceDialog(
    viewModel: SettingsViewModel,
    title: String,
    currentSelection: Int,
) {
    // The list order defines the saved value: index 0 is light, 1 dark and 2 system, so reordering
    // these entries changes which appearance each stored index means.
    val optionsList = listOf(
        stringResource(id = R.string.appearance_light_text),
        stringResource(id = R.string.appearance_dark_text),
        stringResource(id = R.string.appearance_system_text)
    )
    // The Context is read here during composition because the Save click runs outside composition,
    // where LocalContext cannot be read.
    val context = LocalContext.current
    // The pending pick is held as the displayed string, not an index; remember has no key, so a
    // later change to currentSelection does not reseed it, and only dismissal resets it.
    val (selectedOption, onOptionSelected) = remember { mutableStateOf(optionsList[currentSelection]) }
    // The early return comes after remember, so the remembered state stays in the composition
    // while the dialog is hidden and carries its last value into the next opening.
    if (!viewModel.uiState.isDisplayAppearanceModalVisible) return
    // Dismissing by back press or outside tap throws away an unsaved pick; with currentSelection
    // 1, choosing system and then dismissing leaves dark selected for the next opening.
    Dialog(onDismissRequest = {
        viewModel.uiState.isDisplayAppearanceModalVisible = false
        onOptionSelected(optionsList[currentSelection])
    }) {
        val shape = RoundedCornerShape(16.dp)
        Surface(
            modifier = Modifier.width(289.dp),
            shape = shape,
            color = Color.White,
        ) {
            Box(
                contentAlignment = Alignment.TopStart,
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = title,
                        modifier = Modifier.padding(horizontal = 24.dp, vertical = 21.dp),
                        style = kCustomDialogTitleStyle
                    )

                    // Radio options
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // Both the row click and the radio button set the same pending string;
                        // clickable precedes padding and height, so the whole full-width 45dp row,
                        // including its 10dp start inset, takes taps.
                        optionsList.forEach { text ->
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable { onOptionSelected(text) }
                                    .padding(start = 10.dp)
                                    .height(45.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.Start
                            ) {
                                // Selection is decided by string equality, so two options with
                                // identical localized text would both show as selected.
                                RadioButton(
                                    selected = text == selectedOption,
                                    onClick = { onOptionSelected(text) },
                                    colors = RadioButtonDefaults.colors(selectedColor = Color.Black)
                                )
                                Text(text)
                            }
                        }
                    }

                    // Save button
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(end = 16.dp, bottom = 12.dp),
                        horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.Top
                    ) {
                        // This named-argument call resolves to the file-level helper below,
                        // because the local one-argument setter of the same name cannot take these
                        // parameters.
                        TextButton(
                            onClick = {
                                onOptionSelected(
                                    viewModel = viewModel,
                                    context = context,
                                    optionsList = optionsList,
                                    selectedOption = selectedOption,
                                    onOptionSelected = onOptionSelected
                                )
                            },
                            content = { Text("Save", color = Color.Black) }
                        )
                    }
                }
            }
        }
    }
}

/**
 * Persists the pending pick and closes the dialog; indexOf maps the string back to its position,
 * so the system string gives 2, a duplicate string gives its first position and a string not in
 * the list gives -1.
 */
private fun onOptionSelected(
    viewModel: SettingsViewModel,
    context: Context,
    optionsList: List<String>,
    selectedOption: String,
    onOptionSelected: (String) -> Unit
) {
    viewModel.saveDisplayAppearanceSetting(
        context,
        optionsList.indexOf(selectedOption)
    )
    // Writes the saved value back into the remembered state before hiding, so the next opening
    // starts from it.
    onOptionSelected(selectedOption)
    // The flag is cleared last, after the save has been requested, and the dialog disappears once
    // the composable next reads it.
    viewModel.uiState.isDisplayAppearanceModalVisible = false
}

/**
 * Label lambda with a RowScope receiver so it fits a TextButton content slot directly, styled by
 * kCustomDialogButtonStyle in the tintColor resource.
 */
private val doneButtonText: @Composable RowScope.() -> Unit = {
    Text(
        text = "Done",
        style = kCustomDialogButtonStyle(color = colorResource(id = R.color.tintColor))
    )
}
