package com.obdaro.android.ui.settings.views.composables

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import com.obdaro.android.mln.R
import com.obdaro.android.ui.utils.composables.kCustomDialogButtonStyle

/**
 * RowScope receiver lets this slot into a button's content lambda; tintColor is resolved during
 * composition, so the colour follows the resource.
 */
private val doneButtonText: @Composable RowScope.() -> Unit = {
    Text(
        text = "Done",
        style = kCustomDialogButtonStyle(color = colorResource(id = R.color.tintColor))
    )
}
