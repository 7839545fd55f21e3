/*
 * Shows the system splash screen while SplashViewModel runs app initialization, then sends the
 * user on to the app, an update prompt or an error screen. This activity is passed to
 * startAppInitialization on every resume, and the loading subscriptions are cleared on every
 * pause, so loading starts over whenever the screen comes back to the front. The public methods
 * store loaded modules in ModuleManager and AppStateManager, ask about an update, open the error
 * screen or launch the app. The waitForAppUpdateRequest flag is shared by requestAppUpdate and
 * launchApp, and holds the launch back while the update dialog is open.
 */
package com.obdaro.android.ui.splash.view

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.obdaro.android.di.AdModule
import com.obdaro.android.di.ComplianceModule
import com.obdaro.android.di.HomeScreenModule
import com.obdaro.android.di.PushModule
import com.obdaro.android.di.WeatherModule
import com.obdaro.android.mln.R
import com.obdaro.android.mln.application.Persistence
import com.obdaro.android.mln.session.MLNSession
import com.obdaro.android.tools.data.UpdateUtils
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.application.ModuleManager
import com.obdaro.android.ui.article.utils.ArticleTemplate
import com.obdaro.android.ui.navigation.MlnUriIntents
import com.obdaro.android.ui.splash.viewmodel.SplashViewModel
import com.obdaro.android.ui.utils.CustomCookieManager
import com.obdaro.android.ui.utils.activity.RouterActivity
import com.google.common.base.Optional
import com.google.common.collect.ImmutableList
import dagger.hilt.android.AndroidEntryPoint
import timber.log.Timber

@AndroidEntryPoint(AppCompatActivity::class)
class AppLoadingActivity : Hilt_AppLoadingActivity() {
    /**
     * Holds the intent that newIntent put in the kExtraReferringIntent extra, or absent if there
     * was none; it is set in onCreate, so launchApp depends on onCreate having run.
     */
    private lateinit var refferIntentOptional: Optional<Intent>
    private val viewModel by viewModels<SplashViewModel>()
    /**
     * Set by requestAppUpdate and cleared only by the dialog's Ignore button; Update finishes the
     * activity with it still true.
     */
    private var waitForAppUpdateRequest = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // installSplashScreen is called before super.onCreate, as the AndroidX splash screen
        // library requires.
        val splashScreen = installSplashScreen()
        super.onCreate(savedInstanceState)
        refferIntentOptional =
            Optional.fromNullable(intent.getParcelableExtra<Intent>(kExtraReferringIntent))
        viewModel.plantTimberLogHelper()
        // The condition always returns true, so the splash stays up until this activity finishes
        // or another screen covers it.
        splashScreen.setKeepOnScreenCondition { true }
    }

    override fun onResume() {
        super.onResume()
        // Because this runs on every resume, finishing the error screen with Retry brings this
        // activity back and starts loading again.
        viewModel.startAppInitialization(this)

    }

    override fun onPause() {
        super.onPause()
        // Loading results are dropped while another screen, such as the error screen or the update
        // page, is in front; onResume starts loading over.
        viewModel.clearLoadingSubscriptions()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Paired with plantTimberLogHelper in onCreate.
        viewModel.stopTimberLogHelper()
    }


    fun launchApp() {
        // While the update dialog is pending, the launch waits for the user's answer.
        if (waitForAppUpdateRequest) {
            Timber.d("Attempt to start app launch delayed because we are waiting for user to respond to app update")
            return
        }
        MLNSession.getExistingInstance(this).let { session ->
            session.recordEvent(
                session.eventFactory.createInternalEvent(
                    "AppLoadingActivity",
                    "Loading complete, launching app"
                )
            )
        }
        // Collect the present launch intents into a plain list
        val launchIntentBuilder = ImmutableList.builder<Intent>()
        // Only the referring intent is added here, so a start without one opens the root stack
        // below.
        if (refferIntentOptional.isPresent) launchIntentBuilder.add(refferIntentOptional.get())
        val preferences = AppStateManager.getSharedPreferences(this)
        val launchIntent: List<Intent> = launchIntentBuilder.build()
        // One intent is started directly (the router then opens its target) and more than one go
        // through launchIntents. An empty list opens the root screen stack.
        if (launchIntent.size == 1) startActivity(launchIntent[0]) else if (launchIntent.size > 1) MlnUriIntents.launchIntents(
            this,
            launchIntent
        ) else RouterActivity.openRootStack(this, null, appOpenAd())

        // Cookie state is loaded and the open count raised only after navigation has been started,
        // so a launch held back by the update prompt counts nothing.
        CustomCookieManager.loadCookiesState(this)
        Persistence.incrementAppOpenCount(preferences)
        // RESULT_OK is set before finish so that a caller started for a result gets it.
        setResult(RESULT_OK)
        finish()
        // Called after finish, so the fade applies to the switch to the next screen.
        overridePendingTransition(
            R.anim.fade_in,
            R.anim.no_fade_out
        )
    }

    /**
     * Opens the error screen on top without finishing this one; returns early if launchApp or the
     * Update button has already finished this activity.
     */
    fun navigateToErrorScreen(builder: StringBuilder, appErrorCount: Int) {
        if (isFinishing) {
            return
        }
        val errorIntent = Intent(this, AppLoadingErrorActivity::class.java)
        errorIntent.putExtra("error_count", appErrorCount)
        errorIntent.putExtra("error_message", builder.toString())
        startActivity(errorIntent)
    }

    fun requestAppUpdate(versionInfo: UpdateUtils.UpdateVersionInfo) {
        // Set before the dialog is built so that a launchApp call arriving while it is open
        // returns early.
        waitForAppUpdateRequest = true
        val alert = AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(R.string.update_avaialble)
            .setCancelable(false)
            .setMessage(getString(R.string.update_message))
            .setPositiveButton(getString(R.string.update)) { _, _ ->
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(versionInfo.url)))
                // The flag stays true here, so nothing launches before the activity closes.
                finish()
            }
            .setNegativeButton(getString(R.string.ignore)) { _, _ ->
                // Ignore lets the held-back launch go on once loading has completed.
                waitForAppUpdateRequest = false
                // If loading is still running, nothing launches now, but with the flag cleared a
                // later launchApp call goes through.
                if (AppStateManager.isLoadingComplete) launchApp()
            }
            .create()
        // When finishing, the dialog is not shown, and the flag stays set.
        if (!isFinishing) {
            alert.show()
        }
    }

    fun primeArticleTemplate(template: ArticleTemplate) {
        AppStateManager.setArticleTemplate(template)
    }

    fun applyWeatherModule(weatherModule: WeatherModule) {
        ModuleManager.setWeatherModule(weatherModule)
    }

    fun applyPushModule(module: PushModule) {
        ModuleManager.setPushModule(module)
    }

    fun applyAdModule(adModule: AdModule) {
        ModuleManager.setAdModule(adModule)
    }

    /** The app-open ad that loading brought (AdRequestLoader); it shows over the root screens. */
    private fun appOpenAd() = if (ModuleManager.isAdModuleLoaded) ModuleManager.adModule.appOpenAd else null

    fun applyHomeScreenModule(module: HomeScreenModule) {
        ModuleManager.setHomeScreenModule(module)
    }

    fun applyComplianceModule(module: ComplianceModule) {
        ModuleManager.setComplianceModule(module)
    }

    public companion object {
        @JvmStatic
        fun newIntent(context: Context, referringIntent: Intent? = null): Intent {
            val loadingIntent = Intent(context, AppLoadingActivity::class.java)
            referringIntent?.let { safeReferIntent ->
                loadingIntent.putExtra(kExtraReferringIntent, safeReferIntent)
            }
            return loadingIntent
        }
    }
}
