/*
 * An activity, given dependencies by Hilt, that shows ComposableSettingsFragment as its whole
 * content under the settings title. getLaunchIntent builds the intent that starts it, carrying a
 * boolean under EXTRA_SHOW_NOTIFICATIONS.
 */
package com.obdaro.android.mln.app.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.obdaro.android.mln.R
import com.obdaro.android.ui.settings.views.fragment.ComposableSettingsFragment
import dagger.hilt.android.AndroidEntryPoint

/**
 * The target of the settings menu item of the front page and the category viewer: hosts the
 * settings screen, ComposableSettingsFragment.
 */
@AndroidEntryPoint(AppCompatActivity::class)
class SettingsActivity : Hilt_SettingsActivity() {

    companion object {
        const val EXTRA_SHOW_NOTIFICATIONS = "SettingsActivity.EXTRA_SHOW_NOTIFICATIONS"

        @JvmStatic
        fun getLaunchIntent(context: Context, showNotifications: Boolean): Intent =
            Intent(context, SettingsActivity::class.java)
                .putExtra(EXTRA_SHOW_NOTIFICATIONS, showNotifications)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.settings_menu)
        // The fragment is added only on a fresh start. After recreation the fragment manager
        // restores the existing fragment, and replacing it again would create a second instance.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, ComposableSettingsFragment())
                .commit()
        }
    }
}
