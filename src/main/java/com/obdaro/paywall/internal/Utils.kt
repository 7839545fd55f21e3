/*
 * Creates a new default Gson on every call; Java callers reach it statically.
 */
package com.obdaro.paywall.internal

import com.google.gson.Gson

object Utils {
    @JvmStatic
    fun gson(): Gson = Gson()
}
