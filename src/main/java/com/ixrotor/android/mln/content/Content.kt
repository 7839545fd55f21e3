/*
 * Loads a ContentWarden for the current app id and shares it. Setting appId clears the cached
 * warden and publishes the id on appBus. wardenObservable either emits the cached warden or builds
 * a new one on the IO scheduler from a filtered MlnContentSource and caches it. onWarden takes one
 * warden and passes it to a callback on the main thread, logging failures.
 */
package com.ixrotor.android.mln.content

import android.content.Context
import com.obdaro.mlndata.content.warden.CategoryConverter
import com.obdaro.mlndata.content.warden.ContentWarden
import com.obdaro.mlndata.content.warden.MlnContentSource
import com.obdaro.mlndata.network.OkNetwork
import kotlin.properties.Delegates
import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.lang.kotlin.filterNotNull
import rx.schedulers.Schedulers
import rx.subjects.BehaviorSubject
import timber.log.Timber

class Content(private val network: OkNetwork,
              internal val appType: ContentWarden.AppType) {

    /**
     * Written from the IO thread when a warden loads, and cleared by the appId setter.
     */
    @JvmField
    internal var cachedWarden:ContentWarden? = null

    // Drops the cached warden and pushes every new app id to the app bus so the warden is reloaded
    var appId: String by Delegates.observable("2195") { _, _, newValue ->
        cachedWarden = null
        appBus.onNext(newValue)
    }

    /**
     * Built once. defer reads cachedWarden at each subscription: a non-null cache satisfies
     * first() right away, and a null cache is dropped so the first freshly loaded warden is used.
     * The subject replays the latest id, so the load uses the current appId.
     */
    val wardenObservable: Observable<ContentWarden> by lazy {
        val cached = Observable.defer { Observable.just(cachedWarden).filterNotNull() }
        val converter = CategoryConverter.Builder()
                .filterDead(true)
                .filterEmpty(true)
                .filterDeviceTypes("android")
                .filterUnknown(true)
                .filterUnsupportedRadar(false)
                .build()
        val source = MlnContentSource(network, converter)
        val fresh = appBus.asObservable()
                      .observeOn(Schedulers.io())
                      .flatMap { ContentWarden.createForApp(source, it, appType) }
                      .doOnNext {
                          Timber.i("Caching warden $it")
                          cachedWarden = it
                      }
        Timber.i("Created lazy warden loader")
        Observable.merge(cached, fresh).first()
    }

    /**
     * Seeded with the current appId so subscribers get an id at once. appId is declared above, so
     * it is set before this runs.
     */
    internal val appBus: BehaviorSubject<String> = BehaviorSubject.create(appId)


    fun onWarden(context: Context, body: (ContentWarden) -> Unit): Subscription {
        return wardenObservable.first().toSingle()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ content ->
                               val appName = content.getSettingForKey("name").orNull()
                               val appId = content.getSettingForKey("id").orNull()
                               Timber.i("Received Warden for App $appName ($appId)")
                               body(content)
                           }, Action1<Throwable> { error -> Timber.e(error, "Failed to load warden") })
    }
}
