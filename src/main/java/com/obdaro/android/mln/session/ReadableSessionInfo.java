package com.obdaro.android.mln.session;

import org.threeten.bp.Duration;
import org.threeten.bp.ZonedDateTime;

/**
 * Read-only view of a session: its id, start and end, location and the session before it.
 */
public interface ReadableSessionInfo {

    Duration getDuration();

    ZonedDateTime getEndDate();

    ZonedDateTime getStartDate();

    SessionInfo getLastSession();

    double getLatitude();

    double getLongitude();

    String getSessionId();

    boolean isClosed();
}
