/*
 * Records a named loading step with its start time and an optional action run on
 * AppLoadingActivity, and reports the time the step took in seconds.
 */
package com.obdaro.android.domain.loading

import com.obdaro.android.ui.splash.view.AppLoadingActivity

class LoadingResult @JvmOverloads constructor(
    val name: String,
    val startTime: Long,
    private val applier: (AppLoadingActivity.() -> Unit)? = null
) {
    constructor(name: String, startTime: Long, applier: Applier?) :
        this(name, startTime, applier?.let { a -> { a.applyLoadingResult(this) } })

    fun applyResult(activity: AppLoadingActivity) {
        applier?.invoke(activity)
    }

    fun getCompletionMessage(endMs: Long): String {
        // Milliseconds to seconds: a start of 1000 and an end of 3500 give 2.5, formatted as "X
        // took 2.500 seconds".
        val duration = (endMs - startTime) / 1000f
        return String.format("%s took %.3f seconds", name, duration)
    }

    fun interface Applier {
        fun applyLoadingResult(loadingActivity: AppLoadingActivity)
    }
}
