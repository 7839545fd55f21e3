package com.obdaro.android.data.paywall.model

/**
 * The paywall's texts, from the app setting PAYWALL_TEXT_CONFIG_OBJECT (JSON): the sign-in
 * form's hints and button, and the help text under it with the support e-mail and phone.
 */
data class PaywallResources(
    val loginResources: LoginResources,
    val assistResources: AssistResources? = null
) {
    /**
     * Each text may be null when the JSON lacks it; assistResources is null when there is no help
     * block.
     */
    data class LoginResources(val idHint: String?, val secretHint: String?, val action: String?)

    data class AssistResources(val text: String?, val email: String?, val phone: String?)
}
