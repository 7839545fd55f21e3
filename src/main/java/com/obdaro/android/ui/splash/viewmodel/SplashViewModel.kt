package com.obdaro.android.ui.splash.viewmodel

import android.location.Location
import android.util.Log
import androidx.lifecycle.ViewModel
import com.obdaro.android.di.HomeScreenModule
import com.obdaro.android.domain.GetPrivacyManagerUseCase
import com.obdaro.android.domain.LoadAppDataUseCase
import com.obdaro.android.domain.LoadComplianceUseCase
import com.obdaro.android.domain.loading.AdModuleLoader
import com.obdaro.android.domain.loading.AdRequestLoader
import com.obdaro.android.domain.loading.LoadingResult
import com.obdaro.android.domain.loading.PushModuleLoader
import com.obdaro.android.mln.application.Persistence
import com.obdaro.android.mln.application.loading.AppUpdateCheckLoader
import com.obdaro.android.mln.application.loading.ArticleTemplateLoader
import com.obdaro.android.mln.application.loading.CoreImageUpdateLoader
import com.obdaro.android.mln.application.loading.PushRegistoryLoader
import com.obdaro.android.mln.application.loading.RevealLoader
import com.obdaro.android.mln.application.loading.StartSessionLoader
import com.obdaro.android.mln.application.loading.WeatherModuleLoader
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.application.ModuleManager
import com.obdaro.android.ui.splash.view.AppLoadingActivity
import com.obdaro.android.ui.utils.ElapsedTime
import com.obdaro.mlndata.content.warden.ContentWarden
import com.google.common.base.Throwables
import com.google.common.collect.ImmutableList
import dagger.hilt.android.lifecycle.HiltViewModel
import java.io.PrintWriter
import java.io.StringWriter
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import javax.inject.Inject
import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import rx.subscriptions.CompositeSubscription
import timber.log.Timber

/**
 * Runs the app's loading chain for the loading screen: settings and content first, then the
 * loaders that need them; each step starts only when the one before has completed, so any error
 * stops the chain and opens the error screen.
 */
@HiltViewModel
class SplashViewModel @Inject constructor(
    private val loadAppData: LoadAppDataUseCase
) : ViewModel() {
    /**
     * All of these fields are touched only on the main thread: the loaders' callbacks are observed
     * there.
     */
    private var blackBoxTree: BlackBoxTree? = null
    private var loadingSubscriptions: CompositeSubscription? = null
    private var watchdogSubscription: Subscription? = null
    private var appErrorCount = 0
    private var activityRef = WeakReference<AppLoadingActivity>(null)
    private var warden: ContentWarden? = null

    /**
     * Planting twice would log every line twice, so a tree already planted is kept.
     */
    fun plantTimberLogHelper() {
        if (blackBoxTree == null) {
            blackBoxTree = BlackBoxTree().also { Timber.plant(it) }
        }
    }

    fun stopTimberLogHelper() {
        blackBoxTree?.let { Timber.uproot(it) }
        blackBoxTree = null
    }

    /**
     * Both the loading chain and the watchdog are stopped, so nothing from an earlier run can
     * still report back.
     */
    fun clearLoadingSubscriptions() {
        loadingSubscriptions?.clear()
        loadingSubscriptions = null
        watchdogSubscription?.unsubscribe()
        watchdogSubscription = null
    }

    fun startAppInitialization(activity: AppLoadingActivity) {
        // A retry first drops whatever the previous run left running.
        clearLoadingSubscriptions()
        activityRef = WeakReference(activity)
        // The watchdog allows two minutes, and one more after each failure.
        watchdogSubscription = Observable.timer(((appErrorCount + 2) * TIMEOUT_FACTOR).toLong(), TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { showLoadingError("Loading timeout", TimeoutException("Failed to load app in a timely manner")) }
        // The buffered log is emptied, so an error report shows only this run.
        blackBoxTree?.clear()
        ElapsedTime.start()
        Timber.i("[t+%5d ms] %s", 0, "Starting app initialization")
        val subscriptions = CompositeSubscription()
        loadingSubscriptions = subscriptions
        val context = activity.applicationContext
        // The config loaders start on completion, not on each emission. If loading completes
        // without a warden, startConfigLoaders returns at once and only the watchdog ends the
        // wait.
        subscriptions.add(loadAppData(context)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ warden ->
                this.warden = warden
                AppStateManager.appData = AppStateManager.AppData(warden, warden)
                AppStateManager.setAppSettings(context, warden)
            }, { error -> showLoadingError("startAppInitialization", error) }, {
                Timber.i("Settings loaded")
                startConfigLoaders()
            }))
    }

    private fun startConfigLoaders() {
        // With the activity gone or no warden, nothing more starts.
        val activity = activityRef.get() ?: return
        val warden = warden ?: return
        val context = activity.applicationContext
        val settings = AppStateManager.appData.settings
        val prefs = AppStateManager.getSharedPreferences(context)
        // The weather module's result checks the user's channel against the push module's weather
        // channels, so the push module comes first. Push registration reads the applied push
        // module, so it is subscribed on the main thread after the module results are applied there.
        val modules = Observable.concat(
            PushModuleLoader.create(context, settings, warden),
            WeatherModuleLoader.create(context, prefs, settings, detectedLocation()),
            PushRegistoryLoader.create(context, prefs, settings).subscribeOn(AndroidSchedulers.mainThread())
        )
        // The branding images are refreshed in the background: the launch does not wait for them,
        // and a failure is only logged.
        AppStateManager.addBackgroundSub(CoreImageUpdateLoader.create(AppStateManager.coreImageUtils, settings, AppStateManager.networkService)
            .subscribeOn(Schedulers.io())
            .subscribe({ result -> Timber.i("Deferred loading result > %s", result.getCompletionMessage(ElapsedTime.getTime())) },
                { error -> Timber.e(error, "Failed to complete deferred loaders") }))
        val useExternalProvider = GetPrivacyManagerUseCase.init(context, warden, false).useExternProvider
        // The loaders are merged, so they run at the same time. Each result is applied on the main
        // thread as it arrives, loading completes when all of them have completed, and the first
        // error stops them all.
        val loaders = ImmutableList.builder<Observable<LoadingResult>>().add(
            LoadComplianceUseCase.load(settings, Persistence.hasShownCcpa(prefs), useExternalProvider),
            StartSessionLoader.create(context),
            AppUpdateCheckLoader.create(context),
            ArticleTemplateLoader.loadArticle(AppStateManager.networkService, settings),
            modules,
            HomeScreenModule.Loader.load(settings).subscribeOn(Schedulers.io()),
            // The ad module, then its app-open and front-page ads, asked on the main thread once
            // the module's result is applied there (as push registration reads the push module).
            Observable.concat(AdModuleLoader.loader(context, settings), Observable.defer {
                // The defer postpones reading the ad module and the location until the ad module
                // loader has completed. Without a location, the ad request gets null.
                detectedLocation().firstOrDefault(null).flatMap { AdRequestLoader.create(context, it, ModuleManager.adModule) }
            }.subscribeOn(AndroidSchedulers.mainThread())),
            RevealLoader.create(context, settings)
        )
        Timber.i("Starting application loaders")
        loadingSubscriptions?.add(Observable.merge(loaders.build())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result -> applyResult(result) },
                { error -> showLoadingError("ConfigLoaders", error) },
                { setLoadingComplete() }))
    }

    /** The location detected earlier in this run, if any; without one the weather module uses the default channel. */
    private fun detectedLocation(): Observable<Location> =
        AppStateManager.detectedLocation?.let { Observable.just(it) } ?: Observable.empty()

    /**
     * Results are still logged when the activity is gone, but they are not applied.
     */
    private fun applyResult(result: LoadingResult) {
        activityRef.get()?.let { result.applyResult(it) }
        Timber.i("[t+%5d ms] %s", ElapsedTime.getTime(), result.getCompletionMessage(ElapsedTime.getTime()))
    }

    private fun setLoadingComplete() {
        // The watchdog is stopped first, so a late timeout cannot show the error screen after the
        // launch.
        watchdogSubscription?.unsubscribe()
        watchdogSubscription = null
        AppStateManager.isLoadingComplete = true
        Timber.i("[t+%5d ms] %s", ElapsedTime.getTime(), "App load Complete")
        activityRef.get()?.launchApp()
    }

    private fun showLoadingError(action: String, throwable: Throwable) {
        // Stops the other loaders, so no result is applied after the error.
        clearLoadingSubscriptions()
        // The count goes up before it is passed on, and it also lengthens the next run's watchdog
        // by a minute.
        appErrorCount++
        // A throwable without a message falls back to its toString(), so the header is never blank.
        val message = throwable.message?.takeIf { it.isNotEmpty() } ?: throwable.toString()
        val builder = StringBuilder("Action $action failed with message: $message\n\n")
        builder.append("Log: \n")
        // Adds the log lines buffered during this run, if the log helper is planted.
        blackBoxTree?.trace?.forEach { builder.append(it).append("\n") }
        builder.append("\n\nException:  \n").append(Throwables.getStackTraceAsString(throwable))
        Timber.e(throwable, "%s failed with the exception", action)
        activityRef.get()?.navigateToErrorScreen(builder, appErrorCount)
    }

    override fun onCleared() {
        clearLoadingSubscriptions()
        stopTimberLogHelper()
    }

    /**
     * Keeps INFO-and-above log lines in memory, each stamped with the elapsed load time. Any
     * throwable is stored as a separator line followed by its stack trace.
     */
    private class BlackBoxTree : Timber.Tree() {
        private val lines = ArrayList<String>()

        val trace: List<String>
            get() = synchronized(lines) { ImmutableList.copyOf(lines) }

        fun clear() = synchronized(lines) { lines.clear() }

        override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
            // Debug and verbose lines are dropped.
            if (priority < Log.INFO) return
            synchronized(lines) {
                // At 1234 ms, "Settings loaded" is stored as "[  1234] Settings loaded".
                lines.add(String.format(MSG_FORMAT, ElapsedTime.getTime(), message))
                if (t != null) {
                    val writer = StringWriter()
                    t.printStackTrace(PrintWriter(writer))
                    lines.add("--------------- Exception --------------")
                    lines.add(writer.toString())
                }
            }
        }
    }

    private companion object {
        /**
         * Used for the watchdog: 0 failures allow 120 s, and 1 failure allows 180 s.
         */
        const val TIMEOUT_FACTOR = 60 // in seconds
        const val MSG_FORMAT = "[%6d] %s"
    }
}
