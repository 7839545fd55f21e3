package com.obdaro.android.mln.session.events;

import org.threeten.bp.Instant;

/**
 * Something that happened in a session, stamped with the instant it happened. Recorders tell the
 * kinds apart by class.
 */
public abstract class Event {
    private final Instant mTimestamp;

    protected Event(final Instant timestamp) {
        mTimestamp = timestamp;
    }

    public Instant getTimestamp() {
        return mTimestamp;
    }

    /**
     * The event's own values for the debug log, appended after its class name and time.
     */
    protected String describe() {
        return "";
    }

    @Override
    public String toString() {
        final String details = describe();
        return getClass().getSimpleName() + "[" + mTimestamp + (details.isEmpty() ? "" : ", " + details) + "]";
    }
}
