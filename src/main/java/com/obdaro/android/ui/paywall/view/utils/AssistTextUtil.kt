/*
 * Turns a paywall's assist texts into one Spannable: the base text, then the support e-mail and
 * the phone when present, each appended after a space as a clickable span. Taps launch nothing
 * themselves; they hand a ready-made mailto or dial intent to the PaywallAssistListener, which
 * decides what to do with it.
 */
package com.obdaro.android.ui.paywall.view.utils

import android.content.Intent
import android.content.res.Resources
import android.net.Uri
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import com.obdaro.android.data.paywall.model.PaywallResources
import com.obdaro.android.mln.R
import com.google.common.base.Optional

/** Builds the help text under a paywall sign-in form, with its support e-mail and phone as links. */
object AssistTextUtil {

    interface PaywallAssistListener {
        fun sendEmail(emailAddress: String?, subject: String?, defaultIntent: Intent)

        fun callPhoneNumber(phoneNumber: String?, defaultIntent: Intent)
    }

    /** The help text, absent when the paywall's texts have none. */
    @JvmStatic
    fun getAssistTextSpan(res: Resources, resources: PaywallResources, listener: PaywallAssistListener): Optional<Spannable> {
        val assist = resources.assistResources ?: return Optional.absent()
        // A missing assist block and an empty text both give absent, so an e-mail or phone is
        // never shown without text before it.
        if (assist.text.isNullOrEmpty()) return Optional.absent()
        val span = SpannableStringBuilder(assist.text)
        assist.email?.let { email ->
            val subject = res.getString(R.string.paywall_assist_subject)
            val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$email"))
                .putExtra(Intent.EXTRA_SUBJECT, subject)
            // For example, with text "Write to" and e-mail "a@b", the result reads "Write to a@b"
            // and only "a@b" is clickable.
            span.append(' ').appendLink(email) { listener.sendEmail(email, subject, intent) }
        }
        assist.phone?.let { phone ->
            val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone"))
            span.append(' ').appendLink(phone) { listener.callPhoneNumber(phone, intent) }
        }
        return Optional.of(span)
    }

    /**
     * The span runs from the old length to the new one. SPAN_EXCLUSIVE_EXCLUSIVE keeps later
     * appends, such as the space before the phone, out of the link.
     */
    private fun SpannableStringBuilder.appendLink(text: String, onClick: () -> Unit): SpannableStringBuilder {
        val start = length
        append(text)
        setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) = onClick()
        }, start, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return this
    }
}
