/*
 * Shows one weather feature, radar or forecast, for a single channel inside a toolbar screen.
 * Callers build the launching intent with newIntent, which stores the feature as its enum name
 * together with the channel id. onCreate reads both extras back and picks the matching fragment
 * and title. If either extra is missing or the feature name is unknown, it shows a toast and
 * closes.
 */
package com.obdaro.android.ui.weather.view.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar

import com.obdaro.android.mln.R
import com.obdaro.android.mln.application.CrossSubscribableActivity
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.application.ModuleManager
import com.obdaro.android.ui.weather.view.fragments.WeatherForecastFragment
import com.google.common.base.Optional

class WeatherFragmentActivity : CrossSubscribableActivity() {

    companion object {
        private val TAG = "WeatherFragmentActivity"
        private val EXTRA_FEATURE_TYPE = "$TAG.EXTRA_FEATURE_TYPE"
        private val EXTRA_CHANNEL_ID = "$TAG.EXTRA_CHANNEL_ID"

        /**
         * The feature is stored by its enum name and read back with Feature.valueOf, so renaming a
         * constant breaks intents built with the old name.
         */
        fun newIntent(context: Context, feature: Feature, channelId: String): Intent {
            return Intent(context, WeatherFragmentActivity::class.java).apply {
                putExtra(EXTRA_FEATURE_TYPE, feature.name)
                putExtra(EXTRA_CHANNEL_ID, channelId)
            }
        }
    }

    private lateinit var titleTextView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (isFinishing && isExpiring()) {
            return
        }

        setContentView(R.layout.wx_fragment_activity_layout)
        val toolbar = findViewById(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            it.setDisplayShowTitleEnabled(false)
        }
        // Assigned before the show functions run, because they set the title on it.
        titleTextView = findViewById(R.id._title) as TextView

        val colorManager = AppStateManager.getAppThemeTinter()
        colorManager.tintActivityWithWhiteBackground(this, toolbar)

        // An unrecognised name makes valueOf throw IllegalArgumentException, which is mapped to
        // null and handled like a missing extra.
        val featureType = try {
            intent.extras?.getString(EXTRA_FEATURE_TYPE)?.let {
                Feature.valueOf(it)
            }
        } catch (e: IllegalArgumentException) {
            null
        }
        val channelId = intent.extras?.getString(EXTRA_CHANNEL_ID)

        // For example, an intent with FORECAST but no channel id gets the toast and finishes
        // without adding any fragment.
        if (featureType == null || channelId == null) {
            Toast.makeText(this, R.string.weather_fragment_unable_to_open, Toast.LENGTH_SHORT).show()
            finish()
        } else when(featureType) {
            Feature.RADAR -> showRadar(channelId)
            Feature.FORECAST -> showForecast(channelId)
        }
    }

    private fun showRadar(channelId: String) {
        // The radar fragment comes from the weather module's provider rather than being built
        // here.
        val radarFragment = ModuleManager.weatherModule.radarProvider.newRadarFragment(channelId)
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.fragment_container, radarFragment)
            .commit()
        titleTextView.text = getString(R.string.wx_current_radar)
    }

    private fun showForecast(channelId: String) {
        // channelId is non-null on this path, so the Optional passed to the fragment is always
        // present.
        val forecastFragment = WeatherForecastFragment.newInstance(Optional.fromNullable(channelId))
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.fragment_container, forecastFragment)
            .commit()
        titleTextView.text = getString(R.string.wx_current_conditions)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    enum class Feature {
        RADAR,
        FORECAST
    }

}
