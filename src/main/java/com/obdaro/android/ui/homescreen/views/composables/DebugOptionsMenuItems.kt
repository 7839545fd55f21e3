/*
 * Gives the toolbar's debug menu its content as small composables. Each label function emits one
 * Text with a fixed English string, and each style icon function draws one outlined Material icon
 * through a shared private helper. They hold no state, so the menu that places them can call them
 * in any order.
 */
package com.obdaro.android.ui.homescreen.views.composables

import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.List
import androidx.compose.material.icons.outlined.Menu
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Star
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector

// Labels of the toolbar's debug menu items and icons of its layout-style menu, in menu order.

@Composable
internal fun debugMenuItemContent1() = Text("Select App")

@Composable
internal fun debugMenuItemContent2() = Text("Set Tint Color")

@Composable
internal fun debugMenuItemContent3() = Text("Reload App Content")

@Composable
internal fun debugMenuItemContent4() = Text("Developer Settings")

@Composable
internal fun debugMenuItemContent5() = Text("Layout Style")

/**
 * A null contentDescription marks the icon as decorative, so accessibility services skip it; every
 * style icon shares this through the helper.
 */
@Composable
private fun styleIcon(image: ImageVector) = Icon(imageVector = image, contentDescription = null)

@Composable
internal fun styleIcon1() = styleIcon(Icons.Outlined.Refresh)

@Composable
internal fun styleIcon2() = styleIcon(Icons.Outlined.Home)

@Composable
internal fun styleIcon3() = styleIcon(Icons.Outlined.Menu)

@Composable
internal fun styleIcon4() = styleIcon(Icons.Outlined.Star)

@Composable
internal fun styleIcon5() = styleIcon(Icons.Outlined.List)
