/*
 * Builds the debug menu's select-app action and runs it at once: the caller's select-app callback
 * fires, then the menu closes.
 */
package com.obdaro.android.ui.homescreen.views.composables

import androidx.compose.runtime.MutableState
import com.obdaro.android.ui.homescreen.views.utils.model.HomeScreenToolbarDebugMenuParams
import kotlin.jvm.internal.Lambda

private class DebugOptionsMenuSelectAppAction(
    private val params: HomeScreenToolbarDebugMenuParams,
    private val expanded: MutableState<Boolean>
) : () -> Unit, Lambda<Unit>(0) {
    override fun invoke() {
        params.onSelectAppClick()
        // This runs after the callback, so if the callback throws, the menu stays open.
        expanded.value = false
    }
}

/** The debug menu's "Select App" item. */
internal fun debugOptionsMenuItem1(params: HomeScreenToolbarDebugMenuParams, expanded: MutableState<Boolean>) =
    DebugOptionsMenuSelectAppAction(params, expanded).invoke()
