/*
 * Collects a user's name, email, US state and an access-or-delete choice, then builds a plain-text
 * privacy request email and opens an app chooser to send it. newInstance stores the recipient
 * address and three labels in the arguments, and onCreateView reads them back, binds the views and
 * wires the send button. On tap, validateAndSend checks the inputs, subscribes to UserID.resolveId
 * and, when an ID arrives, passes it to buildEmail, which launches the chooser for a result. Any
 * result then pops back through onActivityResult, and onDestroyView cancels a pending ID
 * subscription.
 */
package com.obdaro.android.ui.settings.views.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.obdaro.android.mln.R
import com.obdaro.android.mln.application.Persistence
import com.obdaro.android.mln.application.user.UserID
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.settings.views.activity.CcpaActivity
import com.obdaro.mlndata.compliance.ccpa.CcpaConfiguration
import com.google.android.material.textfield.TextInputLayout

import rx.Subscription

class CcpaRequestFragment : Fragment() {

    /**
     * Filled from the arguments in onCreateView and left empty when there are no arguments;
     * stationEmail becomes the only recipient of the email.
     */
    private var stationEmail = ""
    private var preferenceLabel = ""
    private var accessLabel = ""
    private var deleteLabel = ""

    private lateinit var firstName: EditText
    private lateinit var lastName: EditText
    private lateinit var email: EditText
    private lateinit var stateSelector: AutoCompleteTextView
    /**
     * Holds the placeholder string until a dropdown item is clicked; typing text into the selector
     * does not change it, so validation still sees the placeholder.
     */
    private lateinit var selectedState: String
    private lateinit var requestLabel: TextView
    private lateinit var requestGroup: RadioGroup
    private lateinit var requestAccess: RadioButton
    private lateinit var requestDelete: RadioButton
    private lateinit var sendButton: Button

    /**
     * Kept so a second send tap, or destruction of the view, can cancel a pending ID resolution
     * before it builds an email.
     */
    private var adIdSubscription: Subscription? = null

    companion object {
        @JvmStatic
        val TAG: String = CcpaRequestFragment::class.java.simpleName
        /**
         * Keys are prefixed with TAG, giving for example "CcpaRequestFragment.EXTRA_EMAIL".
         */
        private val EXTRA_EMAIL = "$TAG.EXTRA_EMAIL"
        private val EXTRA_PREFERENCE_LABEL = "$TAG.EXTRA_PREFERENCE_LABEL"
        private val EXTRA_ACCESS_LABEL = "$TAG.EXTRA_ACCESS_LABEL"
        private val EXTRA_DELETE_LABEL = "$TAG.EXTRA_DELETE_LABEL"

        /**
         * Creates a new CcpaRequestFragment configured from the given CCPA configuration.
         *
         * @return A new instance of fragment CcpaRequestFragment.
         */
        @JvmStatic
        fun newInstance(ccpaConfig: CcpaConfiguration) =
            CcpaRequestFragment().apply {
                // Values go into the fragment arguments rather than fields, so the framework
                // restores them when it recreates the fragment.
                arguments = Bundle().apply {
                    putString(EXTRA_EMAIL, ccpaConfig.requestText.email)
                    putString(EXTRA_PREFERENCE_LABEL, ccpaConfig.requestText.preferenceLabel)
                    putString(EXTRA_ACCESS_LABEL, ccpaConfig.requestText.accessLabel)
                    putString(EXTRA_DELETE_LABEL, ccpaConfig.requestText.deleteLabel)
                }
            }
    }

    // Finds a view by id, failing with a descriptive error if it is missing or of another type
    private inline fun <reified T : View> View.requireViewOfType(id: Int): T =
        findViewById<View>(id) as? T
            ?: error("Unable to find view with id ${resources.getResourceEntryName(id)} and type ${T::class.java.simpleName}")

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val fragmentView = inflater.inflate(R.layout.fragment_ccpa_request, container, false)
        arguments?.let { bundle ->
            stationEmail = bundle.getString(EXTRA_EMAIL).orEmpty()
            preferenceLabel = bundle.getString(EXTRA_PREFERENCE_LABEL).orEmpty()
            accessLabel = bundle.getString(EXTRA_ACCESS_LABEL).orEmpty()
            deleteLabel = bundle.getString(EXTRA_DELETE_LABEL).orEmpty()
        }

        // The !! throws if the TextInputLayout has no inner EditText.
        firstName = fragmentView.requireViewOfType<TextInputLayout>(R.id.fname).editText!!
        lastName = fragmentView.requireViewOfType<TextInputLayout>(R.id.lname).editText!!
        email = fragmentView.requireViewOfType<TextInputLayout>(R.id.email).editText!!

        val stateAdapter = ArrayAdapter.createFromResource(
            requireContext(),
            R.array.us_states,
            R.layout.list_item
        )

        // The cast requires the selector's inner edit text to be an AutoCompleteTextView; any
        // other type throws ClassCastException.
        stateSelector = fragmentView.requireViewOfType<TextInputLayout>(R.id.state_selector).editText!! as AutoCompleteTextView
        stateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        stateSelector.setAdapter(stateAdapter)
        // Seeded with the placeholder that validateAndSend compares against to detect that no
        // state was chosen.
        selectedState = resources.getString(R.string.initial_us_state_item)
        // i is the clicked position in stateAdapter, so getItem(i) gives that entry's text.
        stateSelector.setOnItemClickListener { _, _, i, _ ->
            selectedState = stateAdapter.getItem(i).toString()
        }

        requestLabel = fragmentView.requireViewOfType(R.id.request_label)
        requestLabel.text = preferenceLabel
        requestGroup = fragmentView.requireViewOfType(R.id.request_group)
        requestAccess = fragmentView.requireViewOfType(R.id.request_access)
        requestAccess.text = accessLabel
        requestDelete = fragmentView.requireViewOfType(R.id.request_delete)
        requestDelete.text = deleteLabel

        sendButton = fragmentView.requireViewOfType(R.id.send)
        sendButton.setOnClickListener {
            validateAndSend()
        }

        return fragmentView
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The result code is not checked, so returning from the chooser by any path leaves this
        // screen.
        activity?.onBackPressed()
    }

    /**
     * Only a CcpaActivity host receives setBackIcon(0); the safe cast skips hosts of other types.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        (activity as? CcpaActivity)?.setBackIcon(0)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancelling stops the callback, which calls requireContext and buildEmail, from running
        // after the view is gone.
        adIdSubscription?.unsubscribe()
        adIdSubscription = null
    }

    private fun validateAndSend() {
        // Checks run in order: first name, last name, email, state. The first failure shows its
        // toast and stops. Only empty text fails, so whitespace passes.
        if (!firstName.text.isNullOrEmpty()) {
            if (!lastName.text.isNullOrEmpty()) {
                if (!email.text.isNullOrEmpty()) {
                    if (selectedState == resources.getString(R.string.initial_us_state_item)) {
                        Toast.makeText(firstName.context, "Must select a state", Toast.LENGTH_LONG).show()
                    } else if (context == null) {
                        // Reached when the fragment has no context, because resolveId below needs
                        // one.
                        Toast.makeText(
                            firstName.context,
                            "Unable to get Ad ID from system. Try again in a second",
                            Toast.LENGTH_LONG
                        ).show()
                    } else {
                        Toast.makeText(firstName.context, "Building email...", Toast.LENGTH_LONG).show()
                        // Any earlier pending resolution is dropped, so repeated taps lead to at
                        // most one chooser, from the latest tap.
                        adIdSubscription?.unsubscribe()
                        // The value the subscription emits becomes the Ad ID line of the email.
                        adIdSubscription = UserID.resolveId(context, true).subscribe {

                            // The push UUID and analytics ID are read when the ID arrives, not
                            // when the button is tapped.
                            val prefs = AppStateManager.getSharedPreferences(firstName.context)
                            val pushUUID = Persistence.getAnalyticTrackingUUID(prefs)
                            val googleAnalyticsId = AppStateManager.getUUID(requireContext())

                            buildEmail(
                                firstName.text.toString(),
                                lastName.text.toString(),
                                email.text.toString(),
                                it,
                                pushUUID,
                                googleAnalyticsId,
                                selectedState
                            )
                        }
                    }
                } else {
                    Toast.makeText(firstName.context, "Missing email", Toast.LENGTH_LONG).show()
                }
            } else {
                Toast.makeText(firstName.context, "Missing last name", Toast.LENGTH_LONG).show()
            }
        } else {
            Toast.makeText(firstName.context, "Missing first name", Toast.LENGTH_LONG).show()
        }
    }

    private fun buildEmail(
        fname: String,
        lname: String,
        userEmail: String,
        adID: String,
        pushUUID: String,
        googleAnalyticsId: String,
        state: String
    ) {
        val requestType = when (requestGroup.checkedRadioButtonId) {
            R.id.request_access -> "request"
            R.id.request_delete -> "delete"
            else -> throw IllegalStateException("Unknown button selected")
        }

        val intent = Intent(Intent.ACTION_SEND).apply {
            // The MIME type is the string "plain/text", which narrows the apps the chooser offers.
            type = "plain/text"
            // EXTRA_EMAIL takes a String array, so the single address is wrapped in one.
            putExtra(Intent.EXTRA_EMAIL, arrayOf(stationEmail))
            putExtra(Intent.EXTRA_SUBJECT, "Privacy Request - Sample News App")
            putExtra(
                Intent.EXTRA_TEXT,
                "\nI would like to $requestType my data.\n\n" +
                    "Here is my info:\n\n" +
                    "Name: $fname $lname\n" +
                    "Email: $userEmail\n" +
                    "State: $state\n\n" +
                    "Ad ID: $adID\n" +
                    "Google Analytics ID: $googleAnalyticsId\n" +
                    "Push UUID: $pushUUID\n\n" +
                    "Additional Info: -Feel free to add any info you feel is relevant-\n"
            )
        }

        // Request code 1 routes the chooser's outcome to onActivityResult, which then pops back.
        startActivityForResult(Intent.createChooser(intent, "Pick an app to send this email"), 1)
    }
}
