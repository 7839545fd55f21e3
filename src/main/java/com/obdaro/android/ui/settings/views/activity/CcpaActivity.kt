/*
 * Opens one of two pages chosen by the intent's page extra (CONTROLS when absent): a layout with a
 * "do not sell" switch and a request button, or a bare WebView for a policy URL. The switch starts
 * from the US privacy string in the default shared preferences and reports each change to the
 * session's PrivacyManager. The request button stacks the request form in the fragment container,
 * and a back-stack listener hides the controls while the form is there. The up arrow goes through
 * the back dispatcher, so it first pops the form and only then leaves the screen.
 */
package com.obdaro.android.ui.settings.views.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.FragmentManager
import androidx.preference.PreferenceManager
import com.obdaro.android.data.privacymanager.PrivacyManager
import com.obdaro.android.mln.R
import com.obdaro.android.mln.session.MLNSession
import com.obdaro.android.ui.application.ModuleManager
import com.obdaro.android.ui.settings.views.fragment.CcpaRequestFragment

/**
 * The app's own CCPA pages, opened from the settings screen: the privacy controls (the "do not
 * sell" choice and the data request form) or the privacy policy page.
 */
class CcpaActivity : AppCompatActivity() {

    /**
     * Enum constants are Serializable, which lets newIntent store the page with putExtra and
     * onCreate read it with getSerializableExtra.
     */
    enum class CcpaPage { CONTROLS, POLICY }

    companion object {
        private const val EXTRA_PAGE = "CcpaActivity.EXTRA_PAGE"
        private const val EXTRA_SHOW_BACK = "CcpaActivity.EXTRA_SHOW_BACK"
        private const val EXTRA_URL = "CcpaActivity.EXTRA_URL"

        /**
         * With a null url the policy page later gets a null extra and loads nothing.
         */
        @JvmStatic
        @JvmOverloads
        fun newIntent(activity: Activity, page: CcpaPage, showBack: Boolean, url: String? = null): Intent =
            Intent(activity, CcpaActivity::class.java)
                .putExtra(EXTRA_PAGE, page)
                .putExtra(EXTRA_SHOW_BACK, showBack)
                .putExtra(EXTRA_URL, url)

        /** Whether the user chose not to have their personal information sold (the stored US privacy string opts out). */
        @JvmStatic
        fun isOptedOut(context: Context): Boolean =
            PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PrivacyManager.US_PRIVACY_KEY, null) == PrivacyManager.US_PRIVACY_OPTED_OUT
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra, or one that is not a CcpaPage, falls back to CONTROLS.
        val page = intent.getSerializableExtra(EXTRA_PAGE) as? CcpaPage ?: CcpaPage.CONTROLS
        supportActionBar?.setDisplayHomeAsUpEnabled(intent.getBooleanExtra(EXTRA_SHOW_BACK, false))
        when (page) {
            CcpaPage.CONTROLS -> showControls()
            CcpaPage.POLICY -> showPolicy(intent.getStringExtra(EXTRA_URL))
        }
    }

    private fun showControls() {
        setTitle(R.string.ccpa_controls_title)
        setContentView(R.layout.activity_ccpa)
        val privacyManager = MLNSession.getExistingInstance(this).privacyManager
        findViewById<SwitchCompat>(R.id.ccpa_do_not_sell).apply {
            // Set before the listener is attached, so showing the stored state does not call
            // updateTracking.
            isChecked = isOptedOut(context)
            // Checked means "do not sell", so tracking is passed as the opposite: turning the
            // switch on passes false.
            setOnCheckedChangeListener { button, checked -> privacyManager.updateTracking(button.context, !checked) }
        }
        findViewById<Button>(R.id.ccpa_request).setOnClickListener {
            supportFragmentManager.beginTransaction()
                .replace(R.id.ccpa_fragment_container, CcpaRequestFragment.newInstance(ModuleManager.complianceModule.ccpaConfig))
                .addToBackStack(CcpaRequestFragment.TAG)
                .commit()
        }
        // The controls hide while the request form is on the back stack, also when the screen is
        // recreated over it.
        val showControlsUnlessRequest = FragmentManager.OnBackStackChangedListener {
            // Pushing the form makes the count 1 and hides the controls; popping it makes it 0 and
            // shows them again.
            val showingRequest = supportFragmentManager.backStackEntryCount > 0
            findViewById<View>(R.id.ccpa_controls).visibility = if (showingRequest) View.GONE else View.VISIBLE
        }
        supportFragmentManager.addOnBackStackChangedListener(showControlsUnlessRequest)
        // The listener only fires on changes, so it runs once here for a back stack that is
        // already restored after recreation.
        showControlsUnlessRequest.onBackStackChanged()
    }

    private fun showPolicy(url: String?) {
        setTitle(R.string.settings_privacy_policy_title)
        val webView = WebView(this)
        setContentView(webView)
        // A null or empty URL leaves the WebView blank.
        url?.takeIf(String::isNotEmpty)?.let(webView::loadUrl)
    }

    /** The action bar's back icon; 0 is the theme's. */
    fun setBackIcon(res: Int) {
        supportActionBar?.setHomeAsUpIndicator(res)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // Treated like the back key, so an open request form is popped before the activity
            // finishes.
            onBackPressedDispatcher.onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
