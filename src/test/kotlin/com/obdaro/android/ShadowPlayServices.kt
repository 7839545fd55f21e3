package com.obdaro.android

import android.content.Context
import com.obdaro.android.tools.data.PlayServicesUtils
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Robolectric has no Play services, so loading leaves out the radar pages (which draw on Google
 * Maps). Under this shadow PlayServicesUtils reports Play services present when the system
 * property `mln.play.services` is `available`, as on a device that has them.
 */
@Implements(PlayServicesUtils::class)
class ShadowPlayServices {
    companion object {
        const val PROPERTY = "mln.play.services"

        /**
         * Any other value, or no property, reports Play services missing, as Robolectric itself
         * would.
         */
        @JvmStatic
        @Implementation
        fun isGooglePlayServicesAvailable(context: Context): Boolean = System.getProperty(PROPERTY) == "available"
    }
}
