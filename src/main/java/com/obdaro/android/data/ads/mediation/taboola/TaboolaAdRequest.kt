/*
 * Adapts Taboola to the related-content ad slot. requestAd passes the config, plus the targeting's
 * content URL and id with nulls replaced, to TaboolaAdOnSubscribe and wraps each emitted
 * TaboolaWidget in a Response. Response exposes the widget itself as the ad view and forwards
 * resume, pause and destroy to it, so callers must relay those lifecycle events for the widget to
 * follow them.
 */
package com.obdaro.android.data.ads.mediation.taboola

import android.content.Context
import android.view.View

import com.obdaro.ads.config.AdNetworkConfig
import com.obdaro.android.data.ads.mediation.AdRequest
import com.obdaro.android.data.ads.mediation.AdResponse
import com.obdaro.android.data.ads.mediation.AdTargeting
import com.taboola.android.TaboolaWidget

import rx.Observable

class TaboolaAdRequest(private val config: AdNetworkConfig.Taboola) : AdRequest.Related() {
    override val timeOut = config.timeOut
    override val name = config.id

    override fun requestAd(context: Context, targeting: AdTargeting): Observable<AdResponse.Related> {
        return TaboolaAdOnSubscribe.fromConfig(context, config, targeting.contentUrl ?: "", targeting.contentId?: "")
                .map { Response(it) }
    }

    /**
     * [AdResponse.Related] implementation for Taboola
     */
    class Response(private val taboolaWidget: TaboolaWidget): AdResponse.Related {
        override val adView: View
            get() = taboolaWidget

        override fun onResume() {
            taboolaWidget.onResume()
        }

        override fun onPause() {
            taboolaWidget.onPause()
        }

        override fun onDestroy() {
            taboolaWidget.destroy()
        }
    }
}
