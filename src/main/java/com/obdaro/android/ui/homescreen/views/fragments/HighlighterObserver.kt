/*
 * Wraps a function as a LiveData Observer that hands each new value straight to the function.
 */
package com.obdaro.android.ui.homescreen.views.fragments

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

private class HighlighterObserver(private val function: (Any?) -> Unit) : Observer<Any?>, FunctionAdapter {
    override fun getFunctionDelegate(): Function<*> = function
    override fun equals(other: Any?): Boolean =
        other is Observer<*> && other is FunctionAdapter && (getFunctionDelegate() == other.getFunctionDelegate())

    override fun hashCode(): Int = getFunctionDelegate().hashCode()

    override fun onChanged(value: Any?) {
        function(value)
    }

}
