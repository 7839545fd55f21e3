/*
 * One-argument checkbox callback that stores the new checked value in shared state first, then
 * passes that value on to the caller's handler.
 */
package com.obdaro.android.ui.homescreen.views.composables

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

private class MenuItemWithCheckboxClickAction(
    private val onClick: (Boolean) -> Unit,
    private val isBoxChecked: MutableState<Boolean>
) : ((Boolean) -> Unit), Lambda<Unit>(1) {
    override fun invoke(value: Boolean) {
        isBoxChecked.value = value
        onClick(value)
    }
}
