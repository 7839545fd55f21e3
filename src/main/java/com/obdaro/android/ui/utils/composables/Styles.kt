/*
 * Shared spacing, text styles and sizes for settings rows, settings dialogs, sign-in screens and
 * the home-screen toolbar.
 */
package com.obdaro.android.ui.utils.composables

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Settings rows
val kSettingsStartPadding = 16.dp
val kSettingsTopPadding = 16.dp
val kSettingsEndPadding = 16.dp
val kSettingsBottomPadding = 16.dp
val kSettingsSpaceBetweenText = 4.dp

val kCustomTitleStyle = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Medium)
val kCustomSubtitleStyle = TextStyle(fontSize = 14.sp)

// Settings dialogs
val kCustomDialogTitleStyle = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.Medium, color = Color.Black)

/**
 * The colour is an argument, so each dialog button can tint its label while size and weight stay
 * shared. Each call builds a new TextStyle.
 */
fun kCustomDialogButtonStyle(color: Color) = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Medium, color = color)

// Sign-in screens (Recurly)
val roboto = FontFamily.SansSerif

// Home-screen toolbar
val kToolbarIconSize = 24.dp
/**
 * Twice the icon size, which leaves 12dp on each side of a 24dp icon.
 */
val kToolbarIconBoxWidth = 48.dp
val kToolbarDebugMenuWidth = 200.dp
