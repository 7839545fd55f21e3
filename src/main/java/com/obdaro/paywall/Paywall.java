package com.obdaro.paywall;

/**
 * Decides whether the reader may open an item: freely, through the article meter, or not at all.
 */
public interface Paywall {

    /**
     * Whether the paywall is on and whether the reader is signed in past it; nothing is counted.
     */
    PaywallStatus getStatus();

    /**
     * Asks for access to one item (an article guid); an allowed first view is counted by the meter.
     */
    PaywallResponse requestItemAccess(String itemId);

    /** The sign-in service that the configuration names, or null when the paywall offers none. */
    AuthenticationService getAuthService();

    /** Where a reader resets a forgotten password (Recurly), or null. */
    String getResetPasswordUrl();
}
