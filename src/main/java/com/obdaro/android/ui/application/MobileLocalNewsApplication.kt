package com.obdaro.android.ui.application

import android.graphics.Bitmap
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.multidex.MultiDexApplication
import com.obdaro.android.domain.loading.GetTesterProxyUseCase
import com.obdaro.android.mln.BuildConfig
import com.obdaro.android.mln.R
import com.obdaro.android.mln.application.location.ObservableLocationService
import com.obdaro.android.mln.images.CoreImageUtils
import com.obdaro.android.tools.data.CacheUtils
import com.obdaro.android.ui.components.utils.AppThemeTinter
import com.obdaro.mlndata.network.OkHttpNetworkClient
import com.squareup.picasso.OkHttp3Downloader
import com.jakewharton.threetenabp.AndroidThreeTen
import com.squareup.picasso.Picasso
import dagger.hilt.android.HiltAndroidApp
import java.net.URLEncoder
import javax.inject.Inject
import okhttp3.Cache
import okhttp3.OkHttpClient
import org.joda.time.LocalDateTime
import rx.Observable
import rx.schedulers.Schedulers
import timber.log.Timber

/**
 * The application: builds the network services that the app state holds (HTTP client with its
 * cache and the tester proxy, Picasso on that client, the network service, the image cache) and
 * starts the time-zone data.
 */
@HiltAndroidApp(MultiDexApplication::class)
class MobileLocalNewsApplication : Hilt_MobileLocalNewsApplication() {
    /**
     * Hilt fills this during super.onCreate(), so reading it before that call throws
     * UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var getTesterProxy: GetTesterProxyUseCase

    override fun onCreate() {
        // Must run first: it performs the injection that startServices needs for getTesterProxy.
        super.onCreate()
        // Only test builds plant a tree; with no tree planted, every Timber call in the app logs
        // nothing.
        if (BuildConfig.TEST_MODE) {
            Timber.plant(Timber.DebugTree())
        }
        startTimeZones()
        startServices()
        Timber.i("**********************************************************")
        Timber.i("Starting Mobile Local News (AppID: %s)", AppStateManager.provideAppId(this))
        Timber.i("**********************************************************")
    }

    private fun startTimeZones() {
        // ThreeTen's time zone data has to be set up before any of its date-time classes are used.
        AndroidThreeTen.init(this)
        // Touch Joda once off the main thread so its time zone data is loaded early.
        Observable.fromCallable { LocalDateTime() }.subscribeOn(Schedulers.computation()).ignoreElements().subscribe()
    }

    private fun startServices() {
        // Network responses are cached on disk up to 5 MB.
        val cache = Cache(CacheUtils.getCacheDir(this, "network"), CACHE_SIZE_5MB)
        // Whatever proxy this returns carries all traffic on the shared client, image downloads
        // included.
        val proxy = getTesterProxy(this)
        Timber.d("Starting network services with proxy %s", proxy)
        val httpClient = OkHttpClient.Builder()
            .cache(cache)
            .proxy(proxy)
            .build()
        AppStateManager.httpClient = httpClient
        // Picasso shares the same OkHttp client, and so the same cache and proxy, as the content
        // network client. RGB_565 uses 2 bytes per pixel instead of 4, halving bitmap memory.
        val picassoBuilder = Picasso.Builder(this)
            .downloader(OkHttp3Downloader(httpClient))
            .defaultBitmapConfig(Bitmap.Config.RGB_565)
        // Picasso's indicators mark each image by where it came from: memory, disk or network.
        if (BuildConfig.TOOLED_MODE) {
            picassoBuilder.loggingEnabled(true).indicatorsEnabled(true)
        }
        try {
            Picasso.setSingletonInstance(picassoBuilder.build())
        } catch (e: IllegalStateException) {
            // Picasso's instance outlives the application object when one process builds it twice.
            Timber.w(e, "Picasso was already set up")
        }
        AppStateManager.networkService = OkHttpNetworkClient(httpClient)
        AppStateManager.coreImageUtils = CoreImageUtils(CacheUtils.getCacheDir(this, "core-images"))
        AppStateManager.appThemeTinter = AppThemeTinter(ContextCompat.getColor(this, R.color.tintColor))
        AppStateManager.detectedLocation = ObservableLocationService.getLastLocation(this)
        AppStateManager.getUUID(this) // the install's id, and with it the user's ad segment
        // Non-word characters are stripped first and the result capped at 30 characters, so a
        // model such as "SM-G930F (EU)" becomes "SMG930FEU" before URL encoding.
        AppStateManager.phoneModel = URLEncoder.encode((Build.MODEL ?: "UnknownModel").replace(Regex("\\W"), "").take(30), "UTF-8")
        // Falls back to a fixed label when the platform reports no release.
        AppStateManager.osVersion = Build.VERSION.RELEASE ?: "UnknownVersion"
    }

    private companion object {
        /**
         * 5 * 1024 * 1024 = 5,242,880 bytes.
         */
        const val CACHE_SIZE_5MB = 5L * 1024 * 1024
    }
}
