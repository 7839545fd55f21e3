/*
 * Rx transformer that maps item positions to ad slots on the grid initial + k * (minSpacing + 1).
 * The scan emits the running maximum of those slots, and distinct drops any slot already emitted.
 * create builds one only for stream placements and otherwise returns null.
 */
package com.obdaro.android.ui.ads.utils

import com.obdaro.ads.config.AdConfiguration
import com.obdaro.ads.config.PlacementConfig
import com.obdaro.ads.config.constants.ContextId
import com.obdaro.ads.config.constants.PlacementId

import rx.Observable

class AdPlacer(val initial: Int, val minSpacing: Int) : Observable.Transformer<Int, Int> {
    /**
     * Worked example with initial 3 and minSpacing 2: position 4 gives 3 - 4 % 3 + 4 = 6, and
     * position 6 gives 9, which is strictly after the position. Position 0 gives 3.
     */
    override fun call(position: Observable<Int>): Observable<Int> {
        return position
                // next ad slot after the position, on the grid initial + k * (minSpacing + 1)
                .map { i -> Math.max(initial, (minSpacing + 1) - (i - initial + minSpacing + 1) % (minSpacing + 1) + i) }
                .scan { prev, current -> Math.max(prev, current) }
                .distinct()
    }

    companion object {
        fun create(adConfig: AdConfiguration, contextId: ContextId): AdPlacer? {
            val placement = adConfig.getPlacement(contextId, PlacementId.IN_STREAM)
            return if (placement is PlacementConfig.Stream) {
                AdPlacer(placement.firstPlacement, placement.minimumSpacing)
            } else {
                null
            }
        }
    }

}
