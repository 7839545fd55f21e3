package com.obdaro.paywall;

import com.obdaro.paywall.meter.MeterStatus;

/**
 * The answer to an access request, with the meter's count after it.
 */
public class PaywallResponse {

    /**
     * Of these, only ALLOWED_BY_METER adds an item to the meter's count.
     */
    public enum Result {
        /** The paywall is off or the user is authorized. */
        ALLOWED,
        /** A new item, counted by the meter. */
        ALLOWED_BY_METER,
        /** An item already counted in the current period. */
        ALLOWED_ALREADY_VIEWED,
        /** The meter's limit is reached. */
        DENIED_BY_METER
    }

    private final Result mRequestResult;
    /**
     * Null for ALLOWED, as PaywallService answers it; the metered results carry the count after
     * the request.
     */
    private final MeterStatus mMeterStatus;

    public PaywallResponse(final Result requestResult, final MeterStatus meterStatus) {
        mRequestResult = requestResult;
        mMeterStatus = meterStatus;
    }

    public Result getRequestResult() {
        return mRequestResult;
    }

    public MeterStatus getMeterStatus() {
        return mMeterStatus;
    }
}
