package com.obdaro.paywall;

/**
 * Whether the paywall is on and whether the user is authorized past it.
 */
public class PaywallStatus {
    private final boolean mPaywallEnabled;
    private final boolean mUserAuthorized;

    /**
     * The flags are independent; PaywallService reports a signed-in reader even when the paywall
     * is off.
     */
    public PaywallStatus(final boolean paywallEnabled, final boolean userAuthorized) {
        mPaywallEnabled = paywallEnabled;
        mUserAuthorized = userAuthorized;
    }

    public boolean isPaywallEnabled() {
        return mPaywallEnabled;
    }

    public boolean isUserAuthorized() {
        return mUserAuthorized;
    }
}
