/*
 * A no-argument click action that moves from the debug menu to its layout-style submenu by setting
 * two shared Boolean states.
 */
package com.obdaro.android.ui.homescreen.views.composables

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

private class DebugOptionsMenuLayoutStyleAction(
    private val layoutStyleExpanded: MutableState<Boolean>,
    private val expanded: MutableState<Boolean>
) : () -> Unit, Lambda<Unit>(0) {
    override fun invoke() {
        layoutStyleExpanded.value = true
        expanded.value = false
    }
}
