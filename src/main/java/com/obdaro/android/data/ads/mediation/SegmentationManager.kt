/*
 * Builds a fixed, ordered list of ad segments from the two constructor flags, and each segment
 * pairs a targeting key with a value. NcAb derives its value once from a stable id. Adomik draws a
 * fresh random roll every time its value is read, so its value can differ between reads. The
 * sealed Segment.value property lets callers read either kind without casting.
 */
package com.obdaro.android.data.ads.mediation

import com.obdaro.android.ui.application.AppStateManager
import com.google.common.collect.ImmutableList
import kotlin.math.floor

class SegmentationManager(enableNcAbSegment: Boolean, enableAdomik: Boolean) {
    sealed class Segment(val key: String) {
        class NcAb(stableId: Int) : Segment("nc_ab_seg") {
            val segment: String by lazy {
                // Only ids 0 to 9 get a numbered value: for example, 3 gives seg03, while negative
                // ids and ids of 10 or above fall to seg_none.
                if (stableId in 0 until 10) {
                    NC_AB_SEG + stableId
                } else {
                    NC_AB_SEG_NONE
                }
            }

            companion object {
                private const val NC_AB_SEG = "seg0"
                private const val NC_AB_SEG_NONE = "seg_none"
            }
        }

        class Adomik : Segment(ADOMIK_SEG) {
            val segment: String
                get() = computeSegmentName(Math.random()) // 0.0 - 1.0

            /**
             * The roll comes in as a parameter, so the split can be checked with fixed values:
             * 0.057 gives floor(5.7) = 5 and so ad_ex5, 0.095 gives ad_bc, and 0.5 gives ad_opt.
             */
            internal fun computeSegmentName(roll: Double): String =
                when {
                    /*
                        Explanation
                        This code block will segment users to one of the three groups
                        with the given proportions.

                        ad_opt           -> 90%
                        ad_bc            -> 1%
                        ad_ex0 .. ad_ex8 -> 1% each
                    */
                    // 0.00 .. 0.09 -> 0 .. 8
                    roll < ADOMIK_EX_ROLL -> ADOMIK_EX + floor(100 * roll).toInt()
                    roll < ADOMIK_BC_ROLL -> ADOMIK_BC
                    else -> ADOMIK_OPT
                }

            companion object {
                private const val ADOMIK_SEG = "ad_group"
                private const val ADOMIK_EX_ROLL = 0.09
                private const val ADOMIK_BC_ROLL = 0.1

                private const val ADOMIK_EX = "ad_ex"
                private const val ADOMIK_BC = "ad_bc"
                private const val ADOMIK_OPT = "ad_opt"
            }
        }

        val value: String
            get() = when (this) {
                is NcAb -> segment
                is Adomik -> segment
            }
    }

    /**
     * The list is built on first access, and the stable id is read at that point. NcAb always
     * comes before Adomik, and the list is empty when both flags are off.
     */
    val segments: List<Segment> by lazy {
        val segments = mutableListOf<Segment>()
        if (enableNcAbSegment) {
            segments += Segment.NcAb(AppStateManager.stableSegmentId)
        }
        if (enableAdomik) {
            segments += Segment.Adomik()
        }
        ImmutableList.copyOf<Segment>(segments)
    }
}
