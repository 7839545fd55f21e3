package com.obdaro.android.ui.utils.extensions

import android.content.Context
import kotlin.math.roundToInt

/** This many density-independent pixels in the screen's pixels. */
fun Int.toPx(context: Context): Int = (this * context.resources.displayMetrics.density).roundToInt()
