/*
 * Creates the push module lazily, because create wraps a loader in Observable.defer, so call runs
 * again on every subscription. Each run reads the start time, resolves the weakly held context,
 * and builds a PushModule from the project id, network service, settings and warden. Each module
 * is mapped into a LoadingResult, tagged with the class name, that applies it.
 */
package com.obdaro.android.domain.loading

import android.content.Context
import com.obdaro.android.di.PushModule
import com.obdaro.android.mln.BuildConfig
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.utils.ElapsedTime
import com.obdaro.mlndata.content.SettingRetriever
import com.obdaro.mlndata.content.warden.ContentWarden
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import rx.Observable
import rx.functions.Func0

/**
 * Creates the push module, deferred until the returned observable is subscribed.
 */
class PushModuleLoader(
    context: Context,
    private val settings: SettingRetriever,
    private val warden:ContentWarden
) : Func0<Observable<LoadingResult>> {
    companion object {
        @JvmField
        val TAG: String = PushModuleLoader::class.java.simpleName

        @JvmStatic
        fun create(
            context: Context,
            settings: SettingRetriever,
            warden:ContentWarden
        ): Observable<LoadingResult> = Observable.defer(PushModuleLoader(context, settings,warden))
    }

    /**
     * The context is held weakly, so it may be gone by the time call runs.
     */
    private var context: Context? by WeakRef(context)

    override fun call(): Observable<LoadingResult> {
        // The start time is taken at subscription, since call only runs then.
        val startMs = ElapsedTime.getTime()
        // With no context left, error throws IllegalStateException instead of building a module.
        val context = context ?: error("Context must be available to create push manager")

        val networkService = AppStateManager.getNetworkService()

        var projectId = AppStateManager.getAppId()
        // Test-mode builds replace the app id with a fixed project id.
        if (BuildConfig.TEST_MODE) projectId = "1316"
        return PushModule.create(context,projectId,networkService,settings,warden)
                .map { module ->
                    LoadingResult(
                            name = TAG,
                            startTime = startMs) {
                        applyPushModule(module)
                    }
                }
    }
}
