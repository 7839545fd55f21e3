package com.obdaro.android.ui.utils.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.obdaro.android.data.ads.mediation.AdResponse
import com.obdaro.android.mln.content.navigation.ResolvableMlnUri
import com.obdaro.android.mln.content.navigation.ResolvableMlnUris
import com.obdaro.android.mln.session.MLNSession
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.splash.view.AppLoadingActivity
import com.google.common.base.Optional

/**
 * The launcher and the target of app links and pushes: until loading has completed it starts the
 * loading screen, which opens the referring intent once the app is loaded; after that it opens
 * the root mode's screens.
 */
class RouterActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // The session records this start (push or launcher) on the next activity it sees created.
        MLNSession.recordNextLaunchReason()
        super.onCreate(savedInstanceState)
        // Loading still runs: the loading screen takes the intent and opens it when done.
        if (!AppStateManager.isLoadingComplete) {
            // A plain launcher start has nothing to open after loading.
            val referring = intent.takeIf { it.data != null || getLaunchReason(it) != null }
            startActivity(AppLoadingActivity.newIntent(this, referring))
        } else {
            // Loading is done, so the target opens directly.
            openRootStack(this, intent)
        }
        // Both branches have started the next screen, so the router always leaves the back stack.
        finish()
    }

    companion object {
        /** The title of the notification that opened the app. */
        const val EXTRA_PUSH_TITLE = "com.obdaro.android.ui.utils.activity.EXTRA_PUSH_TITLE"

        /** The push notification's target, a [ResolvableMlnUri]. */
        const val EXTRA_MLN_OPEN_URI = "com.obdaro.android.ui.utils.activity.EXTRA_MLN_OPEN_URI"

        /**
         * Opens the root mode's screens for the referring intent's push target or mln:// link, or
         * the root stack when it has neither; the app-open ad, if any, shows on top.
         */
        @JvmStatic
        @JvmOverloads
        fun openRootStack(context: Context, referring: Intent?, appOpenAd: AdResponse.AppOpen? = null) {
            // A push target in the extras wins over the intent's data. An extra of another type
            // falls through to the data string, and a link that does not parse leads to the root
            // stack.
            val uri = referring?.getSerializableExtra(EXTRA_MLN_OPEN_URI) as? ResolvableMlnUri
                ?: ResolvableMlnUris.tryParseUri(referring?.dataString).orNull()
            val rootMode = AppStateManager.rootMode
            if (uri != null) {
                // Without an ad the Optional is absent and the stack opens without one.
                rootMode.launchPushActivityStack(context, uri, Optional.fromNullable(appOpenAd))
            } else {
                rootMode.launchRootActivityStack(context, Optional.fromNullable(appOpenAd))
            }
        }

        /** Why the app was opened: the push notification's title, or null for a launcher start. */
        @JvmStatic
        fun getLaunchReason(intent: Intent?): String? = intent?.getStringExtra(EXTRA_PUSH_TITLE)
    }
}
