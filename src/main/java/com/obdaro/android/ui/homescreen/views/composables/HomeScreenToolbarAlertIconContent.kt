/*
 * Composable Box content that draws AlertIcon with the tint color captured when the object is
 * built.
 */
package com.obdaro.android.ui.homescreen.views.composables

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private class HomeScreenToolbarAlertIconContent(
    private val iconTint: Color
) {
    @Composable
    fun BoxScope.invoke() {
        AlertIcon(
            iconTint
        )
    }
}
