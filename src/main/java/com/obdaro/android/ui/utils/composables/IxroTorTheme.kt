package com.obdaro.android.ui.utils.composables

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import com.obdaro.android.mln.R

/** The app's Compose theme: Material colours with the app's tint as primary, dark when the system is. */
@Composable
fun IxroTorTheme(content: @Composable () -> Unit) {
    // The same colour resource that tints the views, so Compose screens match them.
    val tint = colorResource(id = R.color.tintColor)
    // Only primary is set; every other colour keeps Material's light or dark default.
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) darkColorScheme(primary = tint) else lightColorScheme(primary = tint),
        content = content,
    )
}
