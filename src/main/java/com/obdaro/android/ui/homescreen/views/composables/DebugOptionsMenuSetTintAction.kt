/*
 * Builds the debug menu's tint-color action and runs it straight away: the caller's tint callback
 * fires, then the menu closes.
 */
package com.obdaro.android.ui.homescreen.views.composables

import androidx.compose.runtime.MutableState
import com.obdaro.android.ui.homescreen.views.utils.model.HomeScreenToolbarDebugMenuParams
import kotlin.jvm.internal.Lambda

private class DebugOptionsMenuSetTintAction(
    private val params: HomeScreenToolbarDebugMenuParams,
    private val expanded: MutableState<Boolean>
) : () -> Unit, Lambda<Unit>(0) {
    override fun invoke() {
        params.onSetTintColorClick()
        // This is reached only when the callback returns normally, so a throwing callback leaves
        // the menu expanded.
        expanded.value = false
    }
}

/** The debug menu's "Set Tint Color" item. */
internal fun debugOptionsMenuItem2(params: HomeScreenToolbarDebugMenuParams, expanded: MutableState<Boolean>) =
    DebugOptionsMenuSetTintAction(params, expanded).invoke()
