package com.obdaro.android.ui.utils.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.obdaro.android.mln.ads.adagogo.AdagogoAd
import com.obdaro.android.mln.content.navigation.ResolvableMlnUris
import com.obdaro.android.mln.session.MLNSession
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.splash.view.AppLoadingActivity
import com.google.common.base.Optional

/**
 * The launcher and the target of app links: until loading has completed it starts the loading
 * screen, which opens the root screen stack (or the stack of the referring mln:// link) once the
 * app is loaded; after that it opens the stack itself.
 */
class RouterActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // The session records this start (push or launcher) on the next activity it sees created.
        MLNSession.recordNextLaunchReason()
        super.onCreate(savedInstanceState)
        if (!AppStateManager.isLoadingComplete) {
            // A plain launcher start has nothing to open after loading.
            val referring = intent.takeIf { it.data != null || getLaunchReason(it) != null }
            startActivity(AppLoadingActivity.newIntent(this, referring))
        } else {
            openRootStack(this, intent)
        }
        finish()
    }

    companion object {
        /** The title of the notification that opened the app. */
        const val EXTRA_PUSH_TITLE = "com.obdaro.android.ui.utils.activity.EXTRA_PUSH_TITLE"

        /** Why the app was opened: the push notification's title, or null for a launcher start. */
        @JvmStatic
        fun getLaunchReason(intent: Intent?): String? = intent?.getStringExtra(EXTRA_PUSH_TITLE)

        /**
         * Opens the root mode's screen stack: the stack for the referring intent's mln:// link if
         * it has one that parses, else the root stack.
         */
        @JvmStatic
        fun openRootStack(context: Context, referring: Intent?) {
            val rootMode = AppStateManager.rootMode
            val uri = referring?.dataString?.let { ResolvableMlnUris.tryParseUri(it).orNull() }
            if (uri != null) {
                rootMode.launchStackForUri(context, uri)
            } else {
                rootMode.launchRootActivityStack(context, Optional.absent<AdagogoAd>())
            }
        }
    }
}
