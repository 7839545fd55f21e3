package com.obdaro.android

import android.content.Context
import com.obdaro.android.data.push.PushUtils
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import rx.Single

/**
 * Robolectric has no Play services, so FCM gives no push token there. Under this shadow
 * PushUtils.getToken answers the token named by the system property `mln.push.token`, as FCM would
 * on a device, and without one fails as it does under Robolectric.
 */
@Implements(PushUtils::class)
class ShadowPushToken {
    companion object {
        const val PROPERTY = "mln.push.token"

        /**
         * The property is read at every call, so it can be set or cleared at any time; an empty
         * value still counts as a token.
         */
        @JvmStatic
        @Implementation
        fun getToken(context: Context): Single<String> =
            System.getProperty(PROPERTY)?.let { Single.just(it) }
                ?: Single.error(IllegalStateException("Play Services are not available"))
    }
}
