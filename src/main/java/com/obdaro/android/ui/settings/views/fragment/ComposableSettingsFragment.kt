/*
 * Hosts the settings screen: it builds a Compose view whose click callbacks route back to methods
 * here, which open system notification settings, alert customization, help and privacy pages, the
 * debug menu, or a feedback e-mail. Feature flags are read once when the view is created and
 * passed into the composable, and CCPA state is kept for later policy decisions. The privacy
 * manager is taken from the session in onCreateView, and its change listener runs between onStart
 * and onStop. The feedback path writes process and logcat output to a file on an IO thread and
 * then builds a share chooser on the main thread.
 */
package com.obdaro.android.ui.settings.views.fragment

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment
import androidx.core.app.ShareCompat
import androidx.core.content.FileProvider
import com.obdaro.android.data.privacymanager.PrivacyManager
import com.obdaro.android.data.push.data.PushType
import com.obdaro.android.di.PushModule
import com.obdaro.android.mln.R
import com.obdaro.android.mln.session.MLNSession
import com.obdaro.android.ui.alertcustomization.view.AlertsCustomizationActivity
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.application.ModuleManager
import com.obdaro.android.ui.components.utils.SnackbarManager
import com.obdaro.android.ui.settings.views.activity.CcpaActivity
import com.obdaro.android.ui.settings.views.composables.SettingsScreen
import com.obdaro.android.ui.test.utils.DebugUtils
import com.obdaro.android.ui.test.view.activity.DebugActivity
import com.obdaro.android.ui.utils.composables.IxroTorTheme
import com.google.android.material.snackbar.Snackbar
import com.google.common.base.Throwables
import dagger.hilt.android.AndroidEntryPoint
import java.io.File
import java.io.IOException
import java.nio.charset.Charset
import okio.buffer
import okio.sink
import okio.source
import rx.Observable
import rx.SingleSubscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import timber.log.Timber

@AndroidEntryPoint(Fragment::class)
class ComposableSettingsFragment : Hilt_ComposableSettingsFragment() {

    /**
     * Assigned in onViewCreated, so methods that show messages must only run once the view exists.
     */
    private lateinit var snackBarManager: SnackbarManager
    /**
     * Assigned in onCreateView, which runs before onStart, onStop and any click, so those can use
     * it.
     */
    private lateinit var privacyManager: PrivacyManager
    /**
     * Worked out once per view creation and read later by launchPrivacyPolicy, so changes in the
     * provider or config only take effect when the view is rebuilt.
     */
    var isCCPAEnabled = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val canCustomizeAlerts = PushModule.canCustomizeAlerts(ModuleManager.pushModule, ModuleManager.weatherModule)
        val inDebugMode = MLNSession.getExistingInstance(requireContext()).inDebugMode()
        privacyManager = MLNSession.getExistingInstance(requireContext()).privacyManager
        // CCPA counts as enabled if either an external provider is used or the compliance config
        // is live; for example useExternProvider false and isLive true gives true.
        isCCPAEnabled = privacyManager.useExternProvider || ModuleManager.complianceModule.ccpaConfig.isLive

        // The composable gets plain values plus method references, so each menu action runs the
        // matching fragment method below.
        return ComposeView(requireContext()).apply {
            setContent {
                IxroTorTheme {
                    SettingsScreen(
                        isCustomizeAlertsEnabled = canCustomizeAlerts,
                        isDebugModeEnabled = inDebugMode,
                        isCCPAEnabled = isCCPAEnabled,
                        onCustomizeAlertsClick = this@ComposableSettingsFragment::onCustomizeAlertsClicked,
                        onPushSettingsClick = this@ComposableSettingsFragment::onPushSettingsClicked,
                        onHelpClick = this@ComposableSettingsFragment::onHelpClicked,
                        onDebugMenuClick = this@ComposableSettingsFragment::onDebugMenuClicked,
                        onFeedbackClick = this@ComposableSettingsFragment::onFeedbackClicked,
                        onPrivacyControlsClick = this@ComposableSettingsFragment::launchPrivacyControls,
                        onPrivacyPolicyClick = this@ComposableSettingsFragment::launchPrivacyPolicy
                    )
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // One snackbar is made up front with an empty text and the theme's dark tint, and
        // SnackbarManager then shows and dismisses messages on it.
        snackBarManager = Snackbar.make(requireView(), "", Snackbar.LENGTH_SHORT)
            .setBackgroundTint(AppStateManager.appThemeTinter.getDarkColor())
            .let(::SnackbarManager)
    }

    override fun onStart() {
        super.onStart()
        // Registered here and removed in onStop, so external privacy changes are only handled
        // while the fragment is started.
        privacyManager.startChangeListener(requireActivity(), this::onExternalPrivacyChanged)
    }

    override fun onStop() {
        super.onStop()
        privacyManager.stopChangeListener(requireActivity())
    }

    /**
     * Passes the provider's accepted flag on to the session's privacy manager so tracking follows
     * the external choice.
     */
    internal fun onExternalPrivacyChanged(privacyAccepted: Boolean) {
        val privacyManager = MLNSession.getExistingInstance(requireContext()).privacyManager
        privacyManager.updateTracking(requireContext(), privacyAccepted)
    }

    internal fun onPushSettingsClicked() {
        // The app notification settings action is only used from API 26 on; older devices get an
        // error snackbar instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            val unable = getString(R.string.settings_notifications_settings_not_supported_error)
            snackBarManager.show(unable)
            return
        }
        val intent = Intent()
        intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, requireContext().packageName)
        startActivity(intent)
    }

    internal fun onCustomizeAlertsClicked() {
        // Alerts open on the news type when the app supports push, and on the weather type
        // otherwise.
        val pushType = if (ModuleManager.pushModule.doesAppSupportPush()) PushType.NEWS else PushType.WEATHER
        startActivity(AlertsCustomizationActivity.getLaunchIntent(requireContext(), pushType))
    }

    internal fun onHelpClicked() {
        // If the SUPPORT_WEBSITE setting is absent, orNull gives null and the elvis branch shows a
        // snackbar in place of opening a browser.
        AppStateManager.getAppData().settings
            .getSettingForKey("SUPPORT_WEBSITE").orNull()
            ?.let { faqUrl ->
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(faqUrl))
                startActivity(intent)
            }
            ?: snackBarManager.show("Unable to open FAQ Page. Url missing.")
    }

    internal fun onDebugMenuClicked() {
        startActivity(DebugActivity.newIntent(activity))
    }

    /**
     * Uses the SUPPORT_EMAIL setting, or the built-in fallback address when that setting is
     * absent.
     */
    internal fun onFeedbackClicked() {
        val email = AppStateManager.getAppData().settings
            .getSettingForKey("SUPPORT_EMAIL")
            .or("help@support.example")

        sendEmail(email)
    }

    private fun sendEmail(emailAddress: String) {
        val context = requireContext()
        snackBarManager.show("Building E-mail...")
        // With no external files dir the mail is still sent, only without an attachment.
        val logDir = context.getExternalFilesDir("logs")
        if (logDir == null) {
            snackBarManager.show("Unable to get log files")
            sendFeedbackEmail(emailAddress, null)
        } else {
            // defer makes writeDebugLogs run at subscription time on the IO scheduler; an
            // IOException becomes an empty stream, which toSingle turns into an error, so onError
            // sends the mail without a log.
            Observable
                .defer {
                    try {
                        Observable.just(writeDebugLogs(logDir))
                    } catch (e: IOException) {
                        Observable.empty<File>()
                    }
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .toSingle()
                .subscribe(object : SingleSubscriber<File>() {
                    // Runs on the main thread because of observeOn, then hides the "Building
                    // E-mail..." message.
                    override fun onSuccess(value: File) {
                        sendFeedbackEmail(emailAddress, value)
                        snackBarManager.dismiss()
                    }

                    override fun onError(error: Throwable) {
                        Timber.e(error, "Failed to get log files")
                        sendFeedbackEmail(emailAddress, null)
                    }
                })
        }
    }

    /**
     * The activity is read into a local once, so it can't become null between the check and its
     * use by the share builder.
     */
    private fun sendFeedbackEmail(email: String, logfile: File? = null) {
        val activity = activity
        if (activity == null) {
            Timber.e("Unable to send feedback without being attached to an activity")
            return
        }

        val appName = getString(R.string.email_support_title, "Sample Daily News", "v5.12.12(v5.12.12)")

        // The body puts a separator-framed prompt line above the debug text blob, leaving blank
        // lines at the top for the user to type.
        val emailBodyMessage: String = "\n\n" +
                getString(R.string.email_separator) + " \n" +
                getString(R.string.email_replace_line) + " \n" +
                getString(R.string.email_separator) + " \n\n\n" +
                DebugUtils.getDebugTextBlob(activity).toString()
        // The message/rfc822 type steers the chooser toward e-mail apps.
        val shareBuilder = ShareCompat.IntentBuilder.from(activity)
            .addEmailTo(email)
            .setType("message/rfc822")
            .setSubject(appName)
            .setText(emailBodyMessage)

        // The log is only attached if the file can be read, and it is shared as a content URI
        // through the FileProvider, not as a raw file path.
        if (logfile != null && logfile.canRead()) {
            shareBuilder.addStream(
                FileProvider.getUriForFile(
                    requireContext(),
                    "com.obdaro.android.mln.MLN_5d31204e42600a68ff595edf5580e7db.fileprovider",
                    logfile
                )
            )
        }
        // The chooser lets the user pick the mail client; nothing here waits for the send.
        shareBuilder.startChooser()
    }

    /**
     * Only failures in creating or writing the feedback file reach the caller; failures of ps or
     * logcat are written into the text instead.
     */
    @Throws(IOException::class)
    private fun writeDebugLogs(logDir: File): File {
        var processes = ""
        try {
            val process = ProcessBuilder("ps")
                .start()
            // The whole output is read until the process stream ends and then decoded with the
            // platform default charset.
            processes = process.inputStream
                .source()
                .buffer()
                .readByteString()
                .toByteArray()
                .toString(Charset.defaultCharset())
        } catch (e: IOException) {
            // On failure the exception and its stack trace take the place of the process list, so
            // the file still shows what went wrong.
            val stacktrace = Throwables.getStackTraceAsString(e)
            processes = "Failed to get pids.\n " + e + " \n " + stacktrace
        }

        var logs = ""
        try {
            // The command is split on spaces into separate arguments; -d dumps the current buffers
            // and exits, -v threadtime adds thread and time columns, and -b all covers every log
            // buffer.
            val process = ProcessBuilder("logcat -d -v threadtime -b all".split(" ")).start()
            logs = process.inputStream
                .source()
                .buffer()
                .readByteString()
                .toByteArray()
                .toString(Charset.defaultCharset())
        } catch (e: IOException) {
            val stacktrace = Throwables.getStackTraceAsString(e)
            logs = "Failed to get logs.\n " + e + " \n " + stacktrace
        }

        // createTempFile adds a unique part to the name, so repeated feedback sends don't
        // overwrite earlier files in the log dir.
        val feedbackFile = File.createTempFile("Feedback", ".txt", logDir)
        // Sections are written in a fixed order, PIDS then LOGS, each under its banner line, and
        // close flushes the buffer to disk.
        feedbackFile.sink().buffer().apply {
            writeString("-----------------------------] PIDS [----------------------\n", Charset.defaultCharset())
            writeString(processes, Charset.defaultCharset())
            writeString("\n\n\n", Charset.defaultCharset())
            writeString("-----------------------------] LOGS [----------------------\n", Charset.defaultCharset())
            writeString(logs, Charset.defaultCharset())
            writeString("\n", Charset.defaultCharset())
            close()
        }

        return feedbackFile
    }

    /*
        CCPA privacy controls and policy
     */

    internal fun launchPrivacyControls() {
        // An external provider shows its own settings screen; otherwise the built-in CCPA controls
        // page opens.
        if (privacyManager.useExternProvider) {
            launchExternalPrivacyControls()
        } else {
            launchDefaultPrivacyControls()
        }
    }

    private fun launchDefaultPrivacyControls() {
        // If the fragment is detached, activity is null and nothing opens.
        activity?.let { activity ->
            val intent = CcpaActivity.newIntent(activity, CcpaActivity.CcpaPage.CONTROLS, true)
            startActivity(intent)
        }
    }

    private fun launchExternalPrivacyControls() {
        val provider = privacyManager.privacyProvider
        // A null provider opens nothing; the host activity must be an AppCompatActivity or the
        // cast throws.
        provider?.showSettingsScreen(requireActivity() as AppCompatActivity)
    }

    internal fun launchPrivacyPolicy() {
        // A missing MLN_PRIVACY_POLICY setting gives null, which the branches below pass on
        // unchanged.
        val policyUrl: String? =
            AppStateManager.getAppData().settings.getSettingForKey("MLN_PRIVACY_POLICY").orNull()

        // The in-app CCPA policy page is used only when CCPA is enabled without an external
        // provider; for example, an external provider with CCPA on opens the URL in a browser.
        if (isCCPAEnabled && !privacyManager.useExternProvider) {
            launchCCPAActivity(policyUrl)
        } else {
            loadUrl(policyUrl)
        }
    }

    private fun launchCCPAActivity(urlToLoad: String?) {
        activity?.let { activity ->
            val intent = CcpaActivity.newIntent(activity, CcpaActivity.CcpaPage.POLICY, true, urlToLoad)
            startActivity(intent)
        }
    }

    private fun loadUrl(url: String? = null) {
        val policyUrl: String? = url

        // A null or empty URL opens nothing, and no message is shown.
        policyUrl
            ?.takeIf(String::isNotEmpty)
            ?.let {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(policyUrl)
                startActivity(intent)
            }
    }
}
