package com.obdaro.android.ui.settings.views.composables

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import com.obdaro.android.mln.R
import com.obdaro.android.ui.utils.composables.kCustomDialogButtonStyle

/**
 * Private to this file, so the same name can be declared in sibling dialogs of this package;
 * RowScope receiver fits button content slots.
 */
private val doneButtonText: @Composable RowScope.() -> Unit = {
    Text(
        text = "Done",
        style = kCustomDialogButtonStyle(color = colorResource(id = R.color.tintColor))
    )
}
