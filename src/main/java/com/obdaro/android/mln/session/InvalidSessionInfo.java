/*
 * Acts as a SessionInfo whose state never changes, shared through one static instance. Each getter
 * returns a fixed value and each package-private mutator does nothing.
 */
package com.obdaro.android.mln.session;

import org.threeten.bp.Clock;
import org.threeten.bp.Duration;
import org.threeten.bp.Instant;
import org.threeten.bp.ZoneOffset;
import org.threeten.bp.ZonedDateTime;

/**
 * Singleton placeholder for a session that is not valid; all mutators are no-ops.
 */
public class InvalidSessionInfo extends SessionInfo {
    private static final String INVALID_SESSION_ID = "InvalidSessionId";

    private static final InvalidSessionInfo instance = new InvalidSessionInfo();

    public static InvalidSessionInfo getInstance() {
        return instance;
    }

    private InvalidSessionInfo() {}

    @Override
    void close() {}

    @Override
    public Duration getDuration() {
        // Start and end dates are both the Unix epoch in UTC, which matches this zero duration.
        return Duration.ofMillis(0);
    }

    @Override
    public ZonedDateTime getEndDate() {
        return ZonedDateTime.ofInstant(Instant.EPOCH, ZoneOffset.UTC);
    }

    @Override
    public SessionInfo getLastSession() {
        // Returns itself, so following getLastSession from here never reaches null. A loop walking
        // the chain must stop by its own check.
        return instance;
    }

    @Override
    public double getLatitude() {
        // -999 is outside the latitude range of -90 to 90 and the longitude range of -180 to 180,
        // so it cannot be taken for a real coordinate.
        return -999;
    }

    @Override
    public double getLongitude() {
        return -999;
    }

    @Override
    public String getSessionId() {
        return INVALID_SESSION_ID;
    }

    @Override
    public ZonedDateTime getStartDate() {
        return ZonedDateTime.ofInstant(Instant.EPOCH, ZoneOffset.UTC);
    }

    @Override
    public boolean isClosed() {
        return true;
    }

    @Override
    void setLastSession(SessionInfo sessionInfo) {}

    @Override
    void setLatitude(double latitude) {}

    @Override
    void setLongitude(double longitude) {}

    @Override
    void updateEndTime(Clock clock) {}

}
