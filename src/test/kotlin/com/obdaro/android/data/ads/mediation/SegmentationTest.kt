/*
 * Checks that SegmentationManager derives a stable segment from the install's id: two managers
 * report the same segment value, and with its second flag set the manager lists an ad_group entry
 * after nc_ab_seg.
 */
package com.obdaro.android.data.ads.mediation

import com.obdaro.android.ui.application.AppStateManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SegmentationTest {
    @Test
    fun theSameUserGetsTheSameSegment() {
        val segment = SegmentationManager(true, false).segments.single().value
        val again = SegmentationManager(true, true).segments
        assertEquals(listOf("nc_ab_seg", "ad_group"), again.map { it.key })
        assertEquals(segment, again.first().value)
        // The segment comes from the install's id, which the application read at start.
        val id = AppStateManager.getUUID(RuntimeEnvironment.getApplication())
        // floorMod keeps the digit in 0..9 even when the hash is negative; a hashCode of -7 gives
        // 3, so the segment is "seg03".
        assertEquals("seg0" + Math.floorMod(id.hashCode(), 10), segment)
    }
}
