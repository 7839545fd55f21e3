package com.obdaro.paywall;

import timber.log.Timber;

/**
 * Wraps a paywall so that a failure inside it never blocks reading: the failure is logged and the
 * reader is let through as if the paywall were off.
 */
public class FailSafePaywall implements Paywall {

    private final PaywallService mService;

    public FailSafePaywall(final PaywallService service) {
        mService = service;
    }

    @Override
    public PaywallStatus getStatus() {
        try {
            return mService.getStatus();
        } catch (RuntimeException e) {
            Timber.e(e, "Paywall status failed, treating the paywall as off");
            return new PaywallStatus(false, false);
        }
    }

    @Override
    public AuthenticationService getAuthService() {
        // This and the reset url are passed through without a fallback, so their exceptions reach
        // the caller.
        return mService.getAuthService();
    }

    @Override
    public String getResetPasswordUrl() {
        return mService.getResetPasswordUrl();
    }

    @Override
    public PaywallResponse requestItemAccess(final String itemId) {
        try {
            return mService.requestItemAccess(itemId);
        } catch (RuntimeException e) {
            Timber.e(e, "Paywall access request failed, allowing %s", itemId);
            return new PaywallResponse(PaywallResponse.Result.ALLOWED, null);
        }
    }
}
