package com.obdaro.android.ui.application

import android.content.Context
import android.content.SharedPreferences
import android.location.Location
import android.app.Activity
import android.content.Intent
import com.obdaro.android.mln.application.roots.CategoryRootMode
import com.obdaro.android.mln.application.roots.FrontPageRootMode
import com.obdaro.android.mln.application.roots.RootMode
import com.obdaro.android.mln.images.CoreImageUtils
import com.obdaro.android.ui.components.utils.AppThemeTinter
import com.obdaro.android.mln.session.MLNSession
import com.obdaro.android.ui.test.view.fragment.AdvancedSettingsFragment
import com.obdaro.android.ui.splash.view.AppLoadingActivity
import com.obdaro.android.ui.article.utils.ArticleTemplate
import com.obdaro.mlndata.content.ContentRetriever
import com.obdaro.mlndata.content.SettingRetriever
import com.obdaro.mlndata.network.OkNetwork
import com.google.common.base.Preconditions
import com.google.common.util.concurrent.ListeningExecutorService
import com.google.common.util.concurrent.MoreExecutors
import com.google.common.util.concurrent.ThreadFactoryBuilder
import java.util.concurrent.Executors
import okhttp3.OkHttpClient
import rx.Subscription
import rx.subscriptions.CompositeSubscription
import java.util.UUID
import timber.log.Timber

/**
 * The app's state, kept once: app id, loaded settings and content, location, loading flag and the
 * network services that the application builds at start.
 */
object AppStateManager {
    /**
     * Changing this name or the keys below loses each install's saved app id and UUID.
     */
    private const val SHARED_PREFS_NAME = "MobileLocalNews.shared-preferences"
    private const val PREF_SAVED_APP_ID = "MobileLocalNews.SAVED_APP_ID"
    private const val PREF_UUID = "MobileLocalNews.UUID"
    private const val DEFAULT_APP_ID = "1316"

    /** The settings and content of the loaded app. */
    data class AppData(val settings: SettingRetriever, val content: ContentRetriever)

    @JvmField
    var httpClient: OkHttpClient = OkHttpClient()

    /**
     * Reading this before the application sets it throws UninitializedPropertyAccessException; the
     * same holds for the other lateinit properties.
     */
    @get:JvmName("networkService")
    lateinit var networkService: OkNetwork

    /** The app's theme colour for tinting, set when the application starts. */
    @get:JvmName("appThemeTinter")
    lateinit var appThemeTinter: AppThemeTinter

    /**
     * The property getter is renamed appThemeTinter() so it does not clash on the JVM with this
     * getAppThemeTinter(). The same applies to appId, appData, detectedLocation and
     * networkService.
     */
    fun getAppThemeTinter(): AppThemeTinter = appThemeTinter

    /** The cache of the app's splash and tablet logos. */
    lateinit var coreImageUtils: CoreImageUtils

    /**
     * Null until provideAppId or setAppId runs, so getAppId gives the default until then.
     */
    private var savedAppId: String? = null

    /** The app id that was last provided or set (read as a property by Kotlin callers). */
    @get:JvmName("appId")
    val appId: String
        get() = getAppId()

    /** Set once loading has put the app's settings and content here. */
    @get:JvmName("appData")
    lateinit var appData: AppData

    @get:JvmName("detectedLocation")
    var detectedLocation: Location? = null

    fun getDetectedLocation(): Location? = detectedLocation

    /** The device's Android version and model, as service URLs carry them; set when the application starts. */
    var osVersion: String = "UnknownVersion"
    var phoneModel: String = "UnknownModel"

    /** The page that articles are shown in, loaded with the app. */
    @set:JvmName("articleTemplate")
    var articleTemplate: ArticleTemplate? = null

    /**
     * The property setter is renamed articleTemplate(...) so it does not clash with this
     * setArticleTemplate.
     */
    fun setArticleTemplate(template: ArticleTemplate) {
        articleTemplate = template
    }

    var isLoadingComplete: Boolean = false

    /** The screens the app opens on, chosen when the settings arrive. */
    lateinit var rootMode: RootMode

    /**
     * Chooses the root mode from the loaded settings and starts exception logging. A tester
     * override from the advanced settings takes precedence over the server's OPEN_MENU setting; an
     * empty or missing value or the sentinel "-1" selects the front page, any other string is
     * taken as a category id.
     */
    fun setAppSettings(context: Context, settings: SettingRetriever) {
        // The override is used when present, otherwise the server setting; null when neither has a
        // value.
        val rootModeStr = AdvancedSettingsFragment.getOverrideRootModeString(getSharedPreferences(context))
            .or(settings.getSettingForKey("OPEN_MENU")).orNull()
        rootMode = if (rootModeStr.isNullOrEmpty() || "-1" == rootModeStr) {
            FrontPageRootMode.getInstance()
        } else {
            // For example, "42" opens the category with id "42".
            CategoryRootMode(rootModeStr)
        }
        MLNSession.configureSentry(context)
    }

    /** Relaunches the loading screen as the only activity of a new task. */
    fun restartApp(activity: Activity) {
        Timber.i("Restarting application as requested by %s", activity)
        val loadingIntent = AppLoadingActivity.newIntent(activity)
        // These flags clear the whole back stack, so the loading activity becomes the only task
        // root.
        loadingIntent.flags = (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        activity.startActivity(loadingIntent)
        activity.finish()
    }

    fun getAppData(): AppData = appData

    /** The app's background pool: threads at maximum priority, named mln-pool-0, mln-pool-1, ... */
    val executorService: ListeningExecutorService by lazy {
        // Created on first use. The cached pool makes threads as needed with no upper bound and
        // ends those idle for 60 seconds.
        MoreExecutors.listeningDecorator(Executors.newCachedThreadPool(
            ThreadFactoryBuilder().setNameFormat("mln-pool-%d").setPriority(Thread.MAX_PRIORITY).build()))
    }

    fun getNetworkService(): OkNetwork = networkService

    /** Work that outlives the screen that started it (the branding image refresh). */
    private val backgroundSubscriptions = CompositeSubscription()

    @JvmStatic
    fun addBackgroundSub(subscription: Subscription) {
        // Nothing here unsubscribes them, so they run until they finish or the process ends.
        backgroundSubscriptions.add(subscription)
    }

    fun getSharedPreferences(context: Context): SharedPreferences {
        // Guards Java callers, which can pass null.
        Preconditions.checkNotNull(context, "Cannot fetch shared preferences from a null context")
        return context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE)
    }

    /** The app id that was last provided or set. */
    fun getAppId(): String = savedAppId ?: DEFAULT_APP_ID

    /**
     * The last app id saved by setAppId wins over the built-in default, so a switched app survives
     * a process restart.
     */
    fun provideAppId(context: Context): String =
        (getSharedPreferences(context).getString(PREF_SAVED_APP_ID, null) ?: DEFAULT_APP_ID)
            .also { savedAppId = it }

    fun setAppId(context: Context, newAppId: String) {
        // apply writes in the background, while savedAppId changes at once so getAppId sees the
        // new id right away.
        getSharedPreferences(context).edit().putString(PREF_SAVED_APP_ID, newAppId).apply()
        savedAppId = newAppId
    }

    /**
     * The user's ad segment (0..9, SegmentationManager's NcAb segment): the same for as long as
     * the install's id stays; -1 until the id was read (the application reads it at start).
     */
    var stableSegmentId: Int = -1
        /**
         * Only getUUID sets it.
         */
        private set

    /** A random id made once per install and kept in the preferences. */
    fun getUUID(context: Context): String {
        val preferences = getSharedPreferences(context)
        // The first call makes and stores the id, and later calls read it back. floorMod keeps the
        // segment in 0..9 for a negative hashCode: -13 gives 7, where % would give -3.
        return (preferences.getString(PREF_UUID, null)
            ?: UUID.randomUUID().toString().also { preferences.edit().putString(PREF_UUID, it).apply() })
            .also { stableSegmentId = Math.floorMod(it.hashCode(), 10) }
    }
}
