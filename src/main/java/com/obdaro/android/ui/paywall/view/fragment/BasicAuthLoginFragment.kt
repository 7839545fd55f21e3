/*
 * Shows a username/password login screen for a paywall. Typed text goes into BasicAuthViewModel,
 * and its auth result or error is passed to the hosting activity, which must implement Host.
 * onCreateView wires the inputs and tinting. onActivityCreated then gives the host's service to
 * the view model, loads labels and assist text from app settings, and observes view-model state.
 * From onResume to onPause, a layout listener watches the root height and hides the action bar and
 * icon or toggles the assist text so it does not collide with the login button.
 */
package com.obdaro.android.ui.paywall.view.fragment

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.Spannable
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import com.obdaro.android.data.paywall.model.PaywallResources
import com.obdaro.android.mln.databinding.FragmentBasicAuthLoginBinding
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.paywall.view.listener.PaywallHost
import com.obdaro.android.ui.paywall.view.utils.AssistTextUtil
import com.obdaro.android.ui.paywall.viewmodel.BasicAuthViewModel
import com.obdaro.mlndata.network.util.OkUtil
import com.obdaro.paywall.auth.BasicAuthenticationService
import com.ixrotor.android.mln.kotlin.extensions.bindOrHide
import com.ixrotor.android.mln.kotlin.extensions.margins
import com.ixrotor.android.mln.kotlin.extensions.top
import timber.log.Timber

class BasicAuthLoginFragment : Fragment(), AssistTextUtil.PaywallAssistListener {

    /**
     * The activity must implement this, because its basicAuthService is what the view model logs
     * in with.
     */
    interface Host : PaywallHost {
        val basicAuthService: BasicAuthenticationService
    }

    private val viewModel by viewModels<BasicAuthViewModel>()
    private lateinit var binding: FragmentBasicAuthLoginBinding

    /**
     * Set in onActivityCreated and read by both layout checks; while it is false, the assist text
     * counts as absent.
     */
    private var hasAssistText = false
    private var layoutListener: View.OnLayoutChangeListener? = null
    /**
     * Null until the first layout callback, so the first layout always runs updateShortMode.
     */
    private var lastViewHeight: Int? = null

    /**
     * Resolved on every access. A detached fragment (null activity) or an activity that is not a
     * Host both end in the IllegalStateException.
     */
    private val paywallHost: Host
        get() = activity as? Host
            ?: throw IllegalStateException("Unable to get paywall host : ${activity} does not implement host")

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val tinter = AppStateManager.getAppThemeTinter()
        binding = FragmentBasicAuthLoginBinding.inflate(inflater, container, false)

        binding.username.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {

            }

            // The view model always receives the whole current text, never the edited range.
            override fun afterTextChanged(s: Editable?) {
                viewModel.user = s.toString()
            }

        })
        binding.password.apply {
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {

                }

                override fun afterTextChanged(s: Editable?) {
                    viewModel.password = s.toString()
                }

            })
            // Returning false reports the action as unhandled, so the editor's default handling
            // still runs after login is triggered.
            val passwordEditorActionListener = TextView.OnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    viewModel.login()
                }
                false
            }

            setOnEditorActionListener(passwordEditorActionListener)
        }
        binding.loginButton.apply {
            setOnClickListener { viewModel.login() }
            setBackgroundColor(tinter.color)
        }
        binding.assistText.apply {
            // Without a movement method, taps on clickable spans in the assist text would do
            // nothing.
            movementMethod = LinkMovementMethod.getInstance()
        }
        binding.progress.apply {
            indeterminateDrawable?.colorFilter = tinter.tintFilter()
        }

        return binding.root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Must happen before the user can log in; it throws here if the activity is not a Host.
        viewModel.setService(paywallHost.basicAuthService)
        // The settings value is parsed from JSON into PaywallResources. If it is absent, the
        // screen cannot get its hints or button label, so it fails fast.
        val paywallResources =
            AppStateManager.getAppData().settings.getSettingForKey("PAYWALL_TEXT_CONFIG_OBJECT", OkUtil.mapJsonFromString(PaywallResources::class.java)).orNull()
                ?: throw IllegalStateException("No paywall resources specified for app, unable to construct login")
        val loginResources = paywallResources.loginResources
        binding.username.hint = loginResources.idHint
        binding.password.hint = loginResources.secretHint
        binding.loginButton.text = loginResources.action

        val assistSpan: Spannable? = AssistTextUtil.getAssistTextSpan(resources, paywallResources, this).orNull()
        // Records whether assist text exists, for verifyViewBounds and updateShortMode.
        hasAssistText = assistSpan != null
        binding.assistText.bindOrHide(assistSpan) { text = it }
        // Null emissions are skipped, so the button and inputs keep their last state.
        viewModel.canSubmit.observe(viewLifecycleOwner, Observer { it?.let { setSubmitEnabled(it) } })
        viewModel.isRequesting.observe(viewLifecycleOwner, Observer { it?.let { setRequesting(it) } })
        // Any AuthResponse that is neither Result nor Error is ignored.
        viewModel.authResult.observe(
            viewLifecycleOwner,
            Observer<BasicAuthViewModel.AuthResponse> { response ->
                if (response is BasicAuthViewModel.AuthResponse.Result) {
                    paywallHost.onPaywallAuthorization(response.auth)
                } else if (response is BasicAuthViewModel.AuthResponse.Error) {
                    paywallHost.onPaywallError(response.error)
                }
            }
        )
    }

    override fun onResume() {
        super.onResume()
        // A new height means the available space changed, so the full-screen decision is redone.
        // For example, a root shrinking from 1800 to 1000 triggers updateShortMode, and a later
        // layout still at 1000 only rechecks the assist text.
        val listener = View.OnLayoutChangeListener { view: View, _, _, _, _, _, _, _, _ ->
            val lastHeight = lastViewHeight
            if (lastHeight == null || view.measuredHeight != lastHeight) {
                updateShortMode()
            } else {
                verifyViewBounds()
            }

            lastViewHeight = view.measuredHeight
        }
        // A fresh listener is added on each resume; onPause removes it, so listeners do not pile
        // up across resumes.
        binding.root.addOnLayoutChangeListener(listener)
        layoutListener = listener
    }

    override fun onPause() {
        super.onPause()
        layoutListener?.also {
            binding.root.removeOnLayoutChangeListener(it)
        }
    }

    private fun setSubmitEnabled(isEnabled: Boolean) {
        binding.loginButton.isEnabled = isEnabled
    }

    private fun setRequesting(isRequesting: Boolean) {
        binding.username.isEnabled = !isRequesting
        binding.password.isEnabled = !isRequesting
        // INVISIBLE keeps the button's space while the spinner shows, so the views below do not
        // shift during a request.
        binding.loginButton.visibility = if (isRequesting) View.INVISIBLE else View.VISIBLE
        binding.progress.visibility = if (isRequesting) View.VISIBLE else View.GONE
    }

    /**
     * Only the prepared intent is launched. A failure, such as no app to handle it, is logged
     * instead of crashing the screen.
     */
    override fun sendEmail(emailAddress: String?, subject: String?, defaultIntent: Intent) {
        try {
            startActivity(defaultIntent)
        } catch (e: Exception) {
            Timber.e(e, "Could not launch email intent!")
        }
    }

    /**
     * Same handling as sendEmail, for the dial intent.
     */
    override fun callPhoneNumber(phoneNumber: String?, defaultIntent: Intent) {
        try {
            startActivity(defaultIntent)
        } catch (e: Exception) {
            Timber.e(e, "Could not launch dial intent!")
        }
    }

    //region view flair
    private fun verifyViewBounds() {
        // GONE when there is no assist text. INVISIBLE when it collides with the button, which
        // keeps its space so the root height does not change. VISIBLE otherwise.
        val visibility = when {
            !hasAssistText -> View.GONE
            isOverlapping(binding.loginButton, binding.assistText) -> View.INVISIBLE
            else -> View.VISIBLE
        }
        // Skipped when the value is unchanged, and posted rather than applied inside the layout
        // callback, so each pass does not trigger another layout.
        if (visibility != binding.assistText.visibility) {
            binding.root.post {
                binding.assistText.visibility = visibility
            }
        }
    }

    /**
     * Called on height changes; it decides between full-screen and normal chrome.
     */
    private fun updateShortMode() {
        // hide the action bar and app icon when the assist text runs into the login button
        var shouldBeFullscreen = hasAssistText && isOverlapping(binding.loginButton, binding.assistText)
        // if the login button is off the bottom of the root view we need the full screen too
        shouldBeFullscreen = shouldBeFullscreen || binding.loginButton.bottom > binding.root.bottom

        // Deferred until after the current layout pass, because hiding the bar or icon changes the
        // layout again.
        binding.root.post {
            activity?.also { host ->
                host.actionBar?.also { bar ->
                    when {
                        shouldBeFullscreen -> {
                            bar.hide()
                        }
                        else -> {
                            bar.show()
                        }
                    }
                }
            }
            binding.appIcon.visibility = when {
                shouldBeFullscreen -> View.GONE
                else -> View.VISIBLE
            }
        }
    }

    // the views overlap when the gap between them is smaller than the lower view's top margin
    private fun isOverlapping(above: View, below: View): Boolean {
        // For example, with the button bottom at 900, the assist-text top at 920 and a top margin
        // of 24, the gap of 20 is under 24, so they overlap. A negative gap also counts.
        return below.top - above.bottom < below.margins.top
    }

    companion object {
        private const val ARGS_SHORT_MODE = "BasicAuthLoginFragment.ARGS_SHORT_MODE"
        @JvmStatic
        fun newInstance(shortMode: Boolean): BasicAuthLoginFragment {
            val args = Bundle().apply {
                putBoolean(ARGS_SHORT_MODE, shortMode)
            }
            return BasicAuthLoginFragment().apply {
                arguments = args
            }
        }
    }
    //endregion
}
