package com.obdaro.android.ui.utils.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.obdaro.android.mln.session.MLNSession
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.splash.view.AppLoadingActivity

/**
 * The launcher and the target of app links: until loading has completed it starts the loading
 * screen, which opens the referring intent once the app is loaded.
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
        }
        finish()
    }

    companion object {
        /** The title of the notification that opened the app. */
        const val EXTRA_PUSH_TITLE = "com.obdaro.android.ui.utils.activity.EXTRA_PUSH_TITLE"

        /** Why the app was opened: the push notification's title, or null for a launcher start. */
        @JvmStatic
        fun getLaunchReason(intent: Intent?): String? = intent?.getStringExtra(EXTRA_PUSH_TITLE)
    }
}
