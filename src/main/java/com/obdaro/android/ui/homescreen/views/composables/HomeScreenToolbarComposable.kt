/*
 * Draws the home screen's top bar in Jetpack Compose. It holds a settings button, a logo that Coil
 * loads from params.logoURL, and a right-hand group. That group has a notifications button with an
 * optional count badge and, when params.debugMenuParams is non-null, an overflow debug menu.
 * HomeScreenToolbar picks one background colour and one icon tint from the system theme and a
 * build flag, then passes both down to every icon, badge and menu trigger. DebugOptionsMenu keeps
 * its open state and checkbox state in remembered MutableState values and routes each choice to a
 * callback in HomeScreenToolbarDebugMenuParams, with a second layout-style dropdown reachable only
 * from the first.
 */
package com.obdaro.android.ui.homescreen.views.composables

import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Badge
import androidx.compose.material.BadgedBox
import androidx.compose.material.Checkbox
import androidx.compose.material.Divider
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage

import com.obdaro.android.mln.BuildConfig
import com.obdaro.android.mln.R
import com.obdaro.android.ui.homescreen.views.utils.StyleTypes
import com.obdaro.android.ui.homescreen.views.utils.model.HomeScreenToolbarDebugMenuParams
import com.obdaro.android.ui.homescreen.views.utils.model.HomeScreenToolbarParams
import com.obdaro.android.ui.utils.composables.kToolbarDebugMenuWidth
import com.obdaro.android.ui.utils.composables.kToolbarIconBoxWidth
import com.obdaro.android.ui.utils.composables.kToolbarIconSize

@Composable
fun HomeScreenToolbar(params: HomeScreenToolbarParams) {

    // isSystemInDarkTheme() returns true in dark mode, so this value is true when the system is
    // dark.
    val isSystemLightTheme = isSystemInDarkTheme()
    // This is true unless the build sets APP_TINT_INVERTED.
    val isAppNotInverted = !BuildConfig.APP_TINT_INVERTED

    // The condition holds only when the system is in light mode and APP_TINT_INVERTED is true;
    // then the bar takes colorPrimary, and in every other case it takes the background colour.
    val backgroundColor = if (!isSystemLightTheme && !isAppNotInverted) {
        colorResource(R.color.colorPrimary)
    } else {
        colorResource(R.color.background)
    }

    // This uses the same condition as backgroundColor with the two colours swapped, so icons draw
    // in whichever colour the bar itself does not use.
    val iconTint = if (!isSystemLightTheme && !isAppNotInverted) {
        colorResource(R.color.background)
    } else {
        colorResource(R.color.colorPrimary)
    }

    // SpaceBetween pins the settings button to the start and the right-hand group to the end,
    // leaving the logo between them.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(0.dp)
            .background(backgroundColor),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {

        //  Settings icon with fixed box width
        IconButton(
            onClick = params.onSettingsClick,
            modifier = Modifier
                .width(kToolbarIconBoxWidth)
        ) {
            Icon(
                painter = painterResource(id = R.drawable.ic_settings),
                contentDescription = "",
                modifier = Modifier.size(kToolbarIconSize),
                tint = iconTint,
            )
        }

        //  Logo
        AsyncImage(
            model = params.logoURL,
            contentDescription = null,
            modifier = Modifier.padding(vertical = 10.dp)
        )

        // Decide padding end based on whether debug icon or badge exists.
        val paddingEnd = if (params.debugMenuParams != null || params.notificationNumber > 0) 10.dp else 0.dp
        // Determine the box width based on whether debug icon exists and adjust with paddingEnd.
        val boxWidth = (if (params.debugMenuParams != null) 80.dp else kToolbarIconBoxWidth) - paddingEnd

        // With a debug menu the group is 80.dp minus 10.dp of end padding, 70.dp in all. With no
        // debug menu and, say, 3 notifications, it is kToolbarIconBoxWidth minus 10.dp. With
        // neither, it is kToolbarIconBoxWidth with no padding, the same width as the settings box.
        Row(
            modifier = Modifier
                .padding(end = paddingEnd)
                .width(boxWidth),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top
        ) {
            IconButton(
                onClick = params.onNotificationsClick
            ) {
                // The badge appears only for positive counts; zero or a negative count shows the
                // plain icon.
                if (params.notificationNumber > 0) {
                    BadgedBox(
                        badge = {
                            Badge(backgroundColor = iconTint) {
                                // The badge inverts the toolbar pair: iconTint fills it and the
                                // count is written in backgroundColor.
                                Text(getNotificationText(params.notificationNumber), color = backgroundColor)
                            }
                        }
                    ) {
                        AlertIcon(iconTint)
                    }
                } else {
                    AlertIcon(iconTint)
                }
            }
            // If debug menu exists, show its icon in the same row.
            if (params.debugMenuParams != null) {
                DebugOptionsMenu(iconTint, params.debugMenuParams)
            }
        }

    }

}

/**
 * Counts up to 9 show as their digits and larger ones collapse to "9+", e.g. 7 gives "7" and 12
 * gives "9+"; the toolbar only calls this for counts above zero.
 */
internal fun getNotificationText(notificationNumber: Int): String {
    return if (notificationNumber <= 9) "$notificationNumber" else "9+"
}

@Composable
internal fun AlertIcon(
    iconTint: Color,
) {
    Icon(
        imageVector = Icons.Outlined.Notifications,
        contentDescription = "",
        modifier = Modifier.size(kToolbarIconSize),
        tint = iconTint,
    )
}

@Composable
private fun DebugOptionsMenu(
    iconTint: Color,
    params: HomeScreenToolbarDebugMenuParams
) {
    // expanded controls the main debug menu and layoutStyleExpanded the style menu; both start
    // closed.
    val expanded = remember { mutableStateOf(false) }
    val layoutStyleExpanded = remember { mutableStateOf(false) }

    // These are seeded once from params, so later values of params.isInvertedColor or
    // isShowHiddenContentActive do not reset them while this composable stays in composition;
    // toggles update them through MenuItemWithCheckbox.
    val isInvertColorBoxChecked = remember { mutableStateOf(params.isInvertedColor) }
    val isShowHiddenContentBoxChecked = remember { mutableStateOf(params.isShowHiddenContentActive) }
    // There is no mutableStateOf here because params.isWeatherVisible is already a
    // MutableState<Boolean>, so the weather checkbox reads and writes that object from params
    // rather than a local copy.
    val isShowWeatherBoxChecked = remember { params.isWeatherVisible }

    IconButton(onClick = { expanded.value = true }) {
        Icon(
            imageVector = Icons.Outlined.MoreVert,
            contentDescription = "",
            modifier = Modifier.size(kToolbarIconSize),
            tint = iconTint,
        )
    }

    DropdownMenu(
        expanded = expanded.value,
        onDismissRequest = { expanded.value = false }
    ) {
        // remember(params) keeps the same click lambda across recompositions and builds a new one
        // when params changes; expanded goes along so the handler can reach the menu's open state.
        DropdownMenuItem(
            onClick = remember(params) { { debugOptionsMenuItem1(params, expanded) } }
        ) { debugMenuItemContent1() }

        DropdownMenuItem(
            onClick = remember(params) { { debugOptionsMenuItem2(params, expanded) } }
        ) { debugMenuItemContent2() }

        Divider()

        MenuItemWithCheckbox(
            "Invert Tint Color",
            isInvertColorBoxChecked,
            params.onInvertTintColorClick
        )

        MenuItemWithCheckbox(
            "Show Hidden Content",
            isShowHiddenContentBoxChecked,
            params.onShowHiddenContentClick
        )

        Divider()

        // This calls the callback directly without touching expanded.
        DropdownMenuItem(
            onClick = params.onReloadAppContentClick,
            content = {
               debugMenuItemContent3()
            }
        )

        DropdownMenuItem(
            onClick = params.onDeveloperSettingsClick,
            content = {
                debugMenuItemContent4()
            }
        )

        Divider()

        MenuItemWithCheckbox(
            "Show Weather",
            isShowWeatherBoxChecked,
            params.onShowWeatherClick
        )

        // One click closes the main menu and opens the style menu, so only one dropdown shows at a
        // time.
        DropdownMenuItem(
            onClick = remember {
                {
                    layoutStyleExpanded.value = true
                    expanded.value = false
                }
            },
            content = { debugMenuItemContent5() }
        )
    }

    // This menu opens only through the item above and closes through onDismissRequest.
    DropdownMenu(
        expanded = layoutStyleExpanded.value,
        onDismissRequest = { layoutStyleExpanded.value = false }
    ) {
        // A null style stands for "Use App Default" and reaches onStyleSelected as null; the other
        // rows pass their StyleTypes value.
        DebugChangeLayoutStyleMenuItem(
            onClick = params.onStyleSelected,
            style = null,
            icon = { styleIcon1() },
            title = "Use App Default"
        )

        Divider()

        DebugChangeLayoutStyleMenuItem(
            onClick = params.onStyleSelected,
            style = StyleTypes.TILES,
            icon = { styleIcon2() },
            title = "Tiles"
        )

        DebugChangeLayoutStyleMenuItem(
            onClick = params.onStyleSelected,
            style = StyleTypes.POWER_STRIP,
            icon = { styleIcon3() },
            title = "Power Strip"
        )

        DebugChangeLayoutStyleMenuItem(
            onClick = params.onStyleSelected,
            style = StyleTypes.THE_HIGHLIGHTER,
            icon = { styleIcon4() },
            title = "The Highlighter"
        )

        DebugChangeLayoutStyleMenuItem(
            onClick = params.onStyleSelected,
            style = StyleTypes.FEATURED_STORIES,
            icon = { styleIcon5() },
            title = "Featured Stories"
        )
    }
}

@Composable
private fun DebugChangeLayoutStyleMenuItem(
    onClick: (StyleTypes?) -> Unit,
    style: StyleTypes?,
    icon: @Composable (() -> Unit),
    title: String
) {
    // A click passes this row's style to onClick; the item itself does not change either menu's
    // expanded state.
    DropdownMenuItem(
        onClick = {
            onClick(style)
        }
    ) {
        // The fixed kToolbarDebugMenuWidth lines these rows up with the checkbox rows, which use
        // the same width.
        Row(
            modifier = Modifier.width(kToolbarDebugMenuWidth),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            icon()

            Spacer(modifier = Modifier.width(10.dp))
            Text(title)
        }
    }
}

@Composable
private fun MenuItemWithCheckbox(
    title: String,
    isChecked: MutableState<Boolean>,
    onClick: (Boolean) -> Unit
) {
    // The row reads and writes isChecked directly, so the box keeps its value when the menu is
    // reopened. Toggles update it and report through onClick.
    // Tapping anywhere on the row flips the box and reports the new value.
    DropdownMenuItem(onClick = {
        isChecked.value = !isChecked.value
        onClick(isChecked.value)
    }) {
        // This uses the same fixed width as the style rows, and SpaceBetween puts the title at the
        // start and the checkbox at the end.
        Row(
            modifier = Modifier.width(kToolbarDebugMenuWidth),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(title)

            // A tap directly on the checkbox reports the value before storing it in isChecked, so the
            // callback sees the same value the box will show.
            Checkbox(checked = isChecked.value, onCheckedChange = remember(onClick) {
                { checked ->
                    onClick(checked)
                    isChecked.value = checked
                }
            })
        }
    }
}
