package com.obdaro.android.mln.session;

import android.content.Context;
import android.location.Location;

import com.obdaro.android.ui.application.AppStateManager;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.UUID;

import org.threeten.bp.Clock;
import org.threeten.bp.Duration;
import org.threeten.bp.Instant;
import org.threeten.bp.ZoneId;
import org.threeten.bp.ZonedDateTime;

import timber.log.Timber;

/**
 * One app session as stored on disk with Gson: its id, start and end times (epoch milliseconds),
 * the location when it began and the session before it (kept one level deep).
 */
public class SessionInfo implements ReadableSessionInfo {

    private static final String SESSION_DIRECTORY = "session";
    private static final String SESSION_FILE = "session-info.json";

    /**
     * Marks a latitude or longitude that is not known; it lies outside every valid range.
     */
    private static final double NO_LOCATION = -999;

    private String sessionId;
    private long startMillis;
    private long endMillis;
    private double latitude = NO_LOCATION;
    private double longitude = NO_LOCATION;
    private boolean closed;
    private SessionInfo lastSession;

    SessionInfo() {
    }

    /**
     * The session stored by the last run, or null when there is none or it cannot be read.
     */
    public static SessionInfo getExistingMostRecentSession(final Context context, final Gson gson) {
        final File file = sessionFile(context);
        if (!file.exists()) {
            return null;
        }
        try (Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8")) {
            final SessionInfo info = gson.fromJson(reader, SessionInfo.class);
            if (info == null || info.sessionId == null) {
                return null;
            }
            return info;
        } catch (IOException | JsonParseException e) {
            Timber.w(e, "Could not read stored session");
            return null;
        }
    }

    /**
     * A new session starting now; the previous session, if any, is closed and kept as its last
     * session.
     */
    public static SessionInfo getNewSessionInfo(final Context context, final Clock clock, final SessionInfo previous) {
        final SessionInfo info = new SessionInfo();
        info.sessionId = UUID.randomUUID().toString();
        info.startMillis = clock.millis();
        info.endMillis = info.startMillis;

        final Location location = AppStateManager.INSTANCE.getDetectedLocation();
        if (location != null) {
            info.setLatitude(location.getLatitude());
            info.setLongitude(location.getLongitude());
        }

        if (previous != null) {
            previous.close();
            info.setLastSession(previous);
        }
        return info;
    }

    private static File sessionFile(final Context context) {
        return new File(new File(context.getFilesDir(), SESSION_DIRECTORY), SESSION_FILE);
    }

    public File getSessionInfoFile(final Context context) {
        return sessionFile(context);
    }

    void close() {
        closed = true;
    }

    @Override
    public Duration getDuration() {
        return Duration.ofMillis(endMillis - startMillis);
    }

    @Override
    public ZonedDateTime getEndDate() {
        return ZonedDateTime.ofInstant(Instant.ofEpochMilli(endMillis), ZoneId.systemDefault());
    }

    @Override
    public SessionInfo getLastSession() {
        return lastSession;
    }

    @Override
    public double getLatitude() {
        return latitude;
    }

    @Override
    public double getLongitude() {
        return longitude;
    }

    @Override
    public String getSessionId() {
        return sessionId;
    }

    @Override
    public ZonedDateTime getStartDate() {
        return ZonedDateTime.ofInstant(Instant.ofEpochMilli(startMillis), ZoneId.systemDefault());
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    /**
     * Keeps only one level of history: the previous session's own predecessor is dropped so the
     * stored chain does not grow with every run.
     */
    void setLastSession(final SessionInfo sessionInfo) {
        if (sessionInfo != null) {
            sessionInfo.lastSession = null;
        }
        lastSession = sessionInfo;
    }

    void setLatitude(final double latitude) {
        this.latitude = latitude;
    }

    void setLongitude(final double longitude) {
        this.longitude = longitude;
    }

    void updateEndTime(final Clock clock) {
        endMillis = clock.millis();
    }

    @Override
    public String toString() {
        return "SessionInfo{" + sessionId + ", closed=" + closed + "}";
    }
}
