/*
 * Wraps a plain function as a LiveData Observer, so every changed value reaches that function.
 */
package com.obdaro.android.ui.homescreen.views.fragments

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

private class FeaturedStoriesObserver(
    private val function: (Any?) -> Unit
) : Observer<Any?>, FunctionAdapter {
    override fun getFunctionDelegate(): Function<*> = function
    /**
     * Equality goes by the wrapped function. Two wrappers around one function therefore compare
     * equal, and hashCode below follows the same rule.
     */
    override fun equals(other: Any?): Boolean =
        if (other is Observer<*> && other is FunctionAdapter) {
            getFunctionDelegate() == other.getFunctionDelegate()
        } else false

    override fun hashCode(): Int =
        getFunctionDelegate().hashCode()

    override fun onChanged(value: Any?) {
        function(value)
    }

}
