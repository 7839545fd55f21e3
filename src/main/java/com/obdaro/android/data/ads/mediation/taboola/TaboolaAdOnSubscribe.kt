/*
 * Wraps one Taboola widget fetch in an Observable that either emits the widget once and completes,
 * or fails with the reason Taboola gives. Through subscribeOn, the widget is created and fetched
 * on the main thread.
 */
package com.obdaro.android.data.ads.mediation.taboola

import android.content.Context
import com.obdaro.ads.config.AdNetworkConfig
import com.taboola.android.TaboolaWidget
import rx.Emitter
import rx.Observable
import rx.android.schedulers.AndroidSchedulers

/** Fetches Taboola's related content for a page into a widget; the widget is emitted once it has content. */
object TaboolaAdOnSubscribe {
    fun fromConfig(context: Context, config: AdNetworkConfig.Taboola, pageUrl: String, pageId: String): Observable<TaboolaWidget> =
        Observable.create<TaboolaWidget>({ emitter ->
            val widget = TaboolaWidget(context)
                .setPublisher(config.publisher)
                .setMode(config.mode)
                .setPlacement(config.placement)
                .setPageType(config.pageType)
                .setTargetType(config.targetType)
                .setPageUrl(pageUrl)
                .setPageId(pageId)
            // The listener is set before fetchContent, so no callback can be missed.
            widget.setContentListener(object : TaboolaWidget.ContentListener {
                override fun onContentLoaded() {
                    emitter.onNext(widget)
                    emitter.onCompleted()
                }

                override fun onContentFailed(reason: String) = emitter.onError(IllegalStateException("Taboola: $reason"))
            })
            // Unsubscribing detaches the listener, so a late load or failure no longer reaches the
            // emitter.
            emitter.setCancellation { widget.setContentListener(null) }
            widget.fetchContent()
        }, Emitter.BackpressureMode.BUFFER).subscribeOn(AndroidSchedulers.mainThread())
}
