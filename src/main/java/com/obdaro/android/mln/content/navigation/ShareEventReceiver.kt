/*
 * Turns the app picked in a share chooser into an analytics event: the chosen component's package
 * name is mapped to a share channel label and tracked as a "share" event.
 */
package com.obdaro.android.mln.content.navigation

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import com.obdaro.android.domain.analytics.CustomEventDataMapper
import com.obdaro.android.domain.analytics.TrackEventUseCase

class ShareEventReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // API 33 added a typed getParcelableExtra, so older versions fall back to the deprecated
        // untyped overload.
        val chosenComponent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent?.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT, ComponentName::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent?.getParcelableExtra<ComponentName>(Intent.EXTRA_CHOSEN_COMPONENT)
        }
        val packageName = chosenComponent?.packageName
        // A null intent, a missing extra or an empty package all give null here, so nothing is
        // tracked.
        val mappedPackageName = mapPackageName(packageName) ?: return

        TrackEventUseCase().invoke(
            CustomEventDataMapper.mapShareEvent("share", mappedPackageName)
        )
    }

    private fun mapPackageName(packageName: String?): String? {
        return when {
            packageName.isNullOrEmpty() -> null
            packageName == "com.google.android.gm" || packageName == "com.microsoft.office.outlook" -> "share_via_email"
            // This is a substring match, so "com.facebook.orca" also maps to share_via_facebook.
            packageName.contains("com.facebook") -> "share_via_facebook"
            packageName == "com.twitter.android" -> "share_via_twitter"
            else -> "share"
        }
    }
}
