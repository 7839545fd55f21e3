/*
 * Builds a cold stream that loads the app's content for the current app id, with content filters
 * set from the user's hidden-content preference and from whether Google Play services are
 * available. The filters go into a CategoryConverter, which MlnContentSource uses on network data
 * before ContentWarden.createForApp builds the warden. When a warden arrives, its category and
 * subcategory counts are logged, and the work is subscribed on the IO scheduler. invoke only
 * delegates to loadAppData.
 */
package com.obdaro.android.domain

import android.content.Context
import com.obdaro.android.mln.application.Persistence
import com.obdaro.android.tools.data.PlayServicesUtils
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.mlndata.content.util.Categories
import com.obdaro.mlndata.content.warden.CategoryConverter
import com.obdaro.mlndata.content.warden.ContentWarden
import com.obdaro.mlndata.content.warden.MlnContentSource
import com.google.common.collect.FluentIterable
import com.google.common.collect.Iterables
import javax.inject.Inject
import rx.Observable
import rx.schedulers.Schedulers
import timber.log.Timber

/**
 * Loads the raw content (categories & subcategories).
 */
class LoadAppDataUseCase @Inject constructor() {
    operator fun invoke(context: Context): Observable<ContentWarden> = loadAppData(context)

    private fun loadAppData(context: Context): Observable<ContentWarden> {
        val network = AppStateManager.networkService
        val appId = AppStateManager.provideAppId(context)
        val preferences = AppStateManager.getSharedPreferences(context)
        // One preference controls two filters: showing hidden content turns off both dead-category
        // and empty-category filtering together.
        val showHidden = Persistence.shouldShowHiddenContent(preferences)
        // If Play services are unavailable, useRadar is false, so filterUnsupportedRadar(true)
        // drops content that needs radar.
        val useRadar = PlayServicesUtils.isGooglePlayServicesAvailable(context)

        val converter = CategoryConverter.Builder()
                .filterDead(!showHidden)
                .filterEmpty(!showHidden)
                .filterDeviceTypes("android")
                .filterUnknown(true)
                .filterUnsupportedRadar(!useRadar)
                .build()

        val contentSource = MlnContentSource(network, converter)
        return ContentWarden.createForApp(contentSource, appId, ContentWarden.AppType.ANDROID)
                .doOnNext { c: ContentWarden ->
                    val size = Iterables.size(c.categories)
                    // Subcategories are counted by flattening every category's subcategory list
                    // into one sequence, so three categories with 2, 0 and 5 subcategories give 7.
                    val totalSubcats = FluentIterable.from(c.categories)
                            .transformAndConcat(Categories.TO_SUBCATS)
                            .size()

                    Timber.i("**** ContentWarden created for AppId %s with %d categories and %d subcategories", appId, size, totalSubcats)
                }
                .subscribeOn(Schedulers.io())
    }
}
