/*
 * Shows a failure screen for app loading, filled from the error_count and error_message extras
 * that AppLoadingActivity.navigateToErrorScreen puts. Retry only finishes this screen, which
 * uncovers the loading activity so it tries again on resume. A long press on the icon toggles the
 * debug text, and setDebugTextState turns that toggle and the failure count into the icon's alpha
 * and into whether the debug text and the report button are visible. Report sends the debug text
 * by email through a chooser.
 */
package com.obdaro.android.ui.splash.view

import android.os.Bundle
import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.app.ShareCompat
import com.obdaro.android.mln.R
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.components.utils.AppThemeTinter
import com.obdaro.android.ui.test.view.activity.TesterLoginActivity
import com.google.android.material.button.MaterialButton
import com.google.common.base.Preconditions

class AppLoadingErrorActivity : AppCompatActivity() {

    private lateinit var wifiIcon: ImageView
    private lateinit var retryButton: MaterialButton
    private lateinit var reportButton: MaterialButton
    private lateinit var selectButton: MaterialButton
    private lateinit var debugText: TextView
    private lateinit var debugTextContainer: View

    /**
     * Starts false, so the debug text is hidden at first; each long press on the icon flips it.
     */
    private var showingDebugErrorText = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_app_loading_error)
        // A missing extra counts as 0 failures, which keeps the report button hidden until the
        // debug text is shown.
        val errorCount = intent.getIntExtra("error_count", 0)
        val errorMessage = intent.getStringExtra("error_message")
        setupView(errorCount, errorMessage)
    }

    private fun setupView(errorCount: Int, errorMessage: String?) {
        val tint = this.resources.getColor(R.color.tintColor)

        retryButton = findViewById(R.id.retry_button)
        selectButton = findViewById(R.id.select_app_button)
        reportButton = findViewById(R.id.report_issue_button)
        wifiIcon = findViewById(R.id.wifi_icon)
        debugText = findViewById(R.id.debug_text)
        debugTextContainer = findViewById(R.id.debug_text_scroller)

        // A missing message leaves the debug text empty.
        debugText.text = errorMessage
        // Finishing uncovers AppLoadingActivity, whose onResume starts loading again.
        retryButton.setOnClickListener { finish() }
        selectButton.setOnClickListener { view: View ->
            startActivity(TesterLoginActivity.newIntent(view.context.applicationContext))
            finish()
        }
        reportButton.setOnClickListener {
            Preconditions.checkNotNull(
                debugText,
                "Failed to find DebugText dialog, did the layout change?"
            )
            // The fallback address is used if the app settings cannot give one.
            var supportEmail = "help@support.example"
            try {
                //Attempts to use a more app specific support email in case the AppSettings have been partially loaded.
                supportEmail = AppStateManager.appData.settings.getSettingForKey("SUPPORT_EMAIL").get() as String
            } catch (_: Exception) {
            }
            // This is the message from the error_message extra that setupView put into the view.
            val debugMessage = debugText.text as String
            val shareIntent = ShareCompat.IntentBuilder.from(this)
                .addEmailTo(supportEmail)
                .setType("message/rfc822")
                .setSubject(
                    getString(
                        R.string.app_start_support_title,
                        "Sample News",
                        "v5.12.12(v5.12.12)"
                    )
                )
                .setText(debugMessage)
            // The message/rfc822 type limits the chooser to email-capable apps, with the address,
            // subject and debug text filled in.
            shareIntent.startChooser()
        }
        wifiIcon.setOnLongClickListener { view: View ->
            view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
            // For example, one long press shows the debug text and a second hides it again.
            showingDebugErrorText = !showingDebugErrorText
            setDebugTextState(errorCount)
            true
        }
        // Hidden whatever the error count; its listener only runs if something makes the button
        // visible again.
        selectButton.visibility = View.GONE
        // This sets the report button's visibility: shown with the debug text, else by the
        // failure count.
        setDebugTextState(errorCount)
        // Set the status bar color
        window.statusBarColor = tint
        // Set error image
        val errorDrawable =
            AppCompatResources.getDrawable(this, R.drawable.ic_network_connection_error)
        // The same tintColor is used for the status bar and the error icon.
        val colorizeDrawable = AppThemeTinter.colorizeDrawable(errorDrawable!!, tint)
        wifiIcon.setImageDrawable(colorizeDrawable)
    }

    private fun setDebugTextState(errorCount: Int) {
        // When the debug text is shown, the report button is always visible; when it is hidden,
        // errorCount 3 shows the button and errorCount 2 hides it.
        if (showingDebugErrorText) {
            // Dims the icon while the debug text is shown; alpha 1.0 below restores it.
            wifiIcon.alpha = .3f
            debugTextContainer.visibility = View.VISIBLE
            reportButton.visibility = View.VISIBLE
        } else {
            wifiIcon.alpha = 1.0f
            debugTextContainer.visibility = View.GONE
            reportButton.visibility =
                if (errorCount > 2) View.VISIBLE else View.GONE // only show report issue if more than 2 failures
        }
    }
}
