/*
 * Composable Box content that draws a Badge filled with the icon tint. It labels the badge with
 * text that getNotificationText makes from the notification count in the toolbar params.
 */
package com.obdaro.android.ui.homescreen.views.composables

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material.Badge
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import com.obdaro.android.ui.homescreen.views.utils.model.HomeScreenToolbarParams

private class HomeScreenToolbarBadgeContent(
    private val iconTint: Color,
    private val params: HomeScreenToolbarParams,
    private val backgroundColor: Color
) {
    @Composable
    fun BoxScope.invoke() {
        Badge(
            backgroundColor = iconTint
        ) {
            Text(
                text = getNotificationText(params.notificationNumber),
                color = backgroundColor
            )
        }
    }
}
