package com.obdaro.android.mln.session.events.internal;

import com.obdaro.android.mln.session.events.Event;
import org.threeten.bp.Instant;

/**
 * An app-internal step (for example a loading stage) with a code and a value.
 */
public class InternalActivityEvent extends Event {
    private final String mCode;
    private final String mValue;

    public InternalActivityEvent(final String code, final String value, final Instant timestamp) {
        super(timestamp);
        mCode = code;
        mValue = value;
    }

    @Override
    protected String describe() {
        return "code=" + mCode + ", " + "value=" + mValue;
    }
}
