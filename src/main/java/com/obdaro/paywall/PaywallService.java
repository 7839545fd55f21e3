package com.obdaro.paywall;

import com.obdaro.paywall.auth.BasicAuthenticationService;
import com.obdaro.paywall.meter.MeterPolicy;
import com.obdaro.paywall.meter.MeterStatus;
import com.obdaro.paywall.support.recurly.RecurlyConfig;
import com.obdaro.paywall.support.recurly.RecurlyConfigData;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.OkHttpClient;

import org.threeten.bp.Clock;
import org.threeten.bp.Duration;
import org.yaml.snakeyaml.Yaml;

import timber.log.Timber;

/**
 * The app's paywall: an article meter that allows a number of free items per period and keeps the
 * items it counted in a file of the storage directory, so the count survives restarts.
 *
 * <p>The configuration (the app setting PAYWALL_CONFIG) is YAML:
 * <pre>
 * enabled: true
 * policy:
 *   limit: 10      # free items per period
 *   days: 30       # length of the period
 * service: basic   # the sign-in the paywall offers: basic or recurly (optional)
 * reset_password_url: https://...   # recurly: where a reader resets a password (optional)
 * support_email: help@example.com   # recurly (optional)
 * </pre>
 * A missing configuration gives a disabled paywall. A reader signed in through the service is let
 * through.
 */
public class PaywallService implements Paywall {

    /**
     * One line per counted item: the item id, a tab, then the epoch millisecond of its first view.
     */
    private static final String METER_FILE = "meter.tsv";

    /** The debug paywall lets a tester reach the limit quickly. */
    private static final MeterPolicy DEBUG_POLICY = new MeterPolicy(3, Duration.ofDays(1));

    private final boolean mEnabled;
    private final MeterPolicy mPolicy;
    private final File mMeterFile;
    private final Clock mClock;
    private AuthenticationService mAuthService;
    private String mResetPasswordUrl;

    /** Counted item ids with the epoch millisecond of their first view, oldest first. */
    private final Map<String, Long> mViewed = new LinkedHashMap<>();
    /**
     * The meter file is read only once, on the first metered request; afterwards the map in memory
     * is the count.
     */
    private boolean mLoaded = false;

    /**
     * The clock is always the system UTC clock, so periods follow wall-clock time.
     */
    private PaywallService(final boolean enabled, final MeterPolicy policy, final File storageDirectory) {
        mEnabled = enabled;
        mPolicy = policy;
        mMeterFile = new File(storageDirectory, METER_FILE);
        mClock = Clock.systemUTC();
    }

    /**
     * A disabled paywall still carries the debug policy; requestItemAccess never reaches the meter
     * while disabled.
     */
    public static PaywallService createDisabledService(final File storageDirectory) {
        return new PaywallService(false, DEBUG_POLICY, storageDirectory);
    }

    public static PaywallService createDebugService(final File storageDirectory) {
        return new PaywallService(true, DEBUG_POLICY, storageDirectory);
    }

    /**
     * Builds the paywall from its YAML configuration; a null or empty configuration gives a
     * disabled paywall. The meter works offline, so the network client is not needed.
     *
     * @throws IllegalArgumentException when the configuration cannot be read
     */
    public static PaywallService parse(final String yaml, final File storageDirectory, final OkHttpClient network) {
        // Blank text counts as no configuration, not as an error.
        if (yaml == null || yaml.trim().isEmpty()) {
            return createDisabledService(storageDirectory);
        }
        final Object root;
        try {
            // SnakeYAML reports bad YAML with runtime exceptions; they are rethrown as the
            // documented IllegalArgumentException.
            root = new Yaml().load(yaml);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Paywall configuration is not valid YAML", e);
        }
        if (!(root instanceof Map)) {
            throw new IllegalArgumentException("Paywall configuration must be a mapping");
        }
        final Map<?, ?> config = (Map<?, ?>) root;
        // Only a boolean true enables the paywall; a missing key, false, or the quoted string
        // "true" leaves it off.
        final boolean enabled = Boolean.TRUE.equals(config.get("enabled"));

        final Object policyNode = config.get("policy");
        // The policy is required even when the paywall is disabled.
        if (!(policyNode instanceof Map)) {
            throw new IllegalArgumentException("Paywall configuration has no policy");
        }
        final Map<?, ?> policy = (Map<?, ?>) policyNode;
        final int limit = readInt(policy, "limit");
        final int days = readInt(policy, "days");
        // A limit of 0 is accepted and denies every new item; a period of zero days is not.
        if (limit < 0 || days <= 0) {
            throw new IllegalArgumentException("Paywall policy needs a limit >= 0 and days > 0");
        }
        final MeterPolicy meterPolicy = new MeterPolicy(limit, Duration.ofDays(days));
        final PaywallService paywall = new PaywallService(enabled, meterPolicy, storageDirectory);
        // Any other service value, or none, leaves the paywall with no sign-in service and no
        // reset URL.
        final Object service = config.get("service");
        if ("basic".equals(service)) {
            paywall.mAuthService = new BasicAuthenticationService();
        } else if ("recurly".equals(service)) {
            final Object resetUrl = config.get("reset_password_url");
            final Object supportEmail = config.get("support_email");
            // A non-string value is taken by its text; a missing one stays null.
            paywall.mResetPasswordUrl = resetUrl == null ? null : resetUrl.toString();
            // Recurly gets the same policy and enabled flag as the paywall; a missing support
            // email becomes an empty string.
            final RecurlyConfig recurly = new RecurlyConfig("recurly", new RecurlyConfigData(paywall.mResetPasswordUrl),
                    meterPolicy, enabled, supportEmail == null ? "" : supportEmail.toString());
            // The paywall's own clock is passed, so the service and the meter share one time
            // source.
            paywall.mAuthService = recurly.createAuthService(storageDirectory, paywall.mClock, network);
        }
        return paywall;
    }

    private static int readInt(final Map<?, ?> map, final String key) {
        final Object value = map.get(key);
        if (!(value instanceof Number)) {
            throw new IllegalArgumentException("Paywall policy needs a number for " + key);
        }
        // intValue truncates: days: 1.5 gives 1, and days: 0.5 gives 0, which is then rejected.
        return ((Number) value).intValue();
    }

    @Override
    public PaywallStatus getStatus() {
        // The sign-in service is asked on every call; this class keeps no answer.
        return new PaywallStatus(mEnabled, isUserAuthorized());
    }

    private boolean isUserAuthorized() {
        return mAuthService != null && mAuthService.isAuthorized();
    }

    @Override
    public AuthenticationService getAuthService() {
        return mAuthService;
    }

    @Override
    public String getResetPasswordUrl() {
        return mResetPasswordUrl;
    }

    @Override
    public synchronized PaywallResponse requestItemAccess(final String itemId) {
        // Readers who are let through freely are not counted and get no meter status.
        if (!mEnabled || isUserAuthorized()) {
            return new PaywallResponse(PaywallResponse.Result.ALLOWED, null);
        }
        // Load before expiring, or items counted in earlier runs would escape expiry.
        loadMeter();
        final long now = mClock.millis();
        // Expire before the checks, so an item counted over a period ago frees its place and
        // counts as new again.
        dropExpired(now);

        final PaywallResponse.Result result;
        // A repeat view is allowed even at the limit, and keeps its first-view time.
        if (mViewed.containsKey(itemId)) {
            result = PaywallResponse.Result.ALLOWED_ALREADY_VIEWED;
        } else if (mViewed.size() < mPolicy.getLimit()) {
            mViewed.put(itemId, now);
            // Stored before answering, so the count survives a restart right after this view.
            storeMeter();
            result = PaywallResponse.Result.ALLOWED_BY_METER;
        } else {
            result = PaywallResponse.Result.DENIED_BY_METER;
        }
        // The count after this request; a denied item is not included.
        final MeterStatus status = new MeterStatus(mViewed.size(), mPolicy.getLimit());
        Timber.d("Paywall: %s for %s (meter %s)", result, itemId, status);
        return new PaywallResponse(result, status);
    }

    /** Items counted longer ago than the period no longer count. */
    private void dropExpired(final long now) {
        // Example: a 30-day period drops items first viewed before now minus 2,592,000,000 ms; an
        // item exactly at that moment stays.
        final long oldest = now - mPolicy.getPeriod().toMillis();
        boolean changed = false;
        // Removing through the values iterator removes the whole entry from the map.
        for (final java.util.Iterator<Long> it = mViewed.values().iterator(); it.hasNext(); ) {
            if (it.next() < oldest) {
                it.remove();
                changed = true;
            }
        }
        // The file is rewritten only when something expired.
        if (changed) {
            storeMeter();
        }
    }

    private void loadMeter() {
        if (mLoaded) {
            return;
        }
        // Set before reading, so a missing or unreadable file is not retried; the meter keeps what
        // it read, possibly nothing.
        mLoaded = true;
        if (!mMeterFile.exists()) {
            return;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(mMeterFile), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // The last tab splits, so an id containing a tab still loads; a line with no tab,
                // or only a leading one, is skipped.
                final int tab = line.lastIndexOf('\t');
                if (tab > 0) {
                    try {
                        // A duplicate id keeps its first position but takes the later line's time.
                        mViewed.put(line.substring(0, tab), Long.parseLong(line.substring(tab + 1)));
                    } catch (NumberFormatException e) {
                        Timber.w("Paywall: skipping bad meter line %s", line);
                    }
                }
            }
        } catch (IOException e) {
            Timber.e(e, "Paywall: could not read the meter");
        }
    }

    /**
     * Rewrites the whole file from the map, oldest first; a failed write is only logged and the
     * in-memory count stands.
     */
    private void storeMeter() {
        final File parent = mMeterFile.getParentFile();
        if (parent != null && !parent.exists()) {
            //noinspection ResultOfMethodCallIgnored
            parent.mkdirs();
        }
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(mMeterFile), StandardCharsets.UTF_8)) {
            for (final Map.Entry<String, Long> entry : mViewed.entrySet()) {
                writer.write(entry.getKey() + "\t" + entry.getValue() + "\n");
            }
        } catch (IOException e) {
            Timber.e(e, "Paywall: could not store the meter");
        }
    }
}
