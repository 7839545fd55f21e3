/*
 * Manages the app-wide analytics session. One instance, guarded by sCreationLock, wraps a
 * SessionInfo and sends events and activity lifecycle callbacks to a list of EventRecorders.
 * buildInstance assembles that instance from app settings, adding the debug, ComScore and
 * Chartbeat recorders when their settings exist, and picks a paywall. getExistingInstance restores
 * a persisted session and attaches the recorders. getNewInstance ends any current session, then
 * builds and starts a fresh one. Activity pauses queue the SessionInfo for JSON serialization,
 * which SessionPersistenceService writes one request at a time on an IO thread.
 */
package com.obdaro.android.mln.session;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.obdaro.android.data.privacymanager.PrivacyManager;
import com.obdaro.android.domain.GetPrivacyManagerUseCase;
import com.obdaro.android.domain.analytics.CustomEventDataMapper;
import com.obdaro.android.domain.analytics.TrackEventUseCase;
import com.obdaro.android.mln.BuildConfig;
import com.obdaro.android.mln.session.chartbeat.ChartbeatAnalyticRecorder;
import com.obdaro.android.mln.session.comscore.ComscoreEventRecorder;
import com.obdaro.android.mln.session.doapp.analytics.CounterRecorder;
import com.obdaro.android.mln.session.doapp.analytics.DebugEventRecorder;
import com.obdaro.android.mln.session.events.Event;
import com.obdaro.android.mln.session.events.MLNEventFactory;
import com.obdaro.android.mln.session.quantcast.analytics.QuantcastAnalyticsRecorder;
import com.obdaro.android.mln.session.sentry.SentryManager;
import com.obdaro.android.tools.data.DataUtils;
import com.obdaro.android.tools.data.PlayServicesUtils;
import com.obdaro.android.ui.application.AppStateManager;
import com.obdaro.android.ui.application.MobileLocalNewsApplication;
import com.obdaro.android.ui.test.utils.DebugUtils;
import com.obdaro.android.ui.test.view.fragment.AdvancedSettingsFragment;
import com.obdaro.android.ui.utils.activity.RouterActivity;
import com.obdaro.mlndata.content.SettingRetriever;
import com.obdaro.mlndata.content.warden.ContentWarden;
import com.obdaro.paywall.FailSafePaywall;
import com.obdaro.paywall.Paywall;
import com.obdaro.paywall.PaywallService;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.gson.Gson;

import io.sentry.Sentry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.OkHttpClient;

import org.threeten.bp.Clock;
import org.threeten.bp.Duration;
import org.threeten.bp.ZonedDateTime;

import rx.Observer;
import rx.Subscription;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

import timber.log.Timber;

public class MLNSession implements MLNMetricCounter, ReadableSessionInfo, AdMetricCounter {

    /**
     * Ten minutes in milliseconds: 10 × 60 × 1000 = 600000, the unit isExpired expects.
     */
    public static final long APP_TIMEOUT_LENGTH = 10 * 60 * 1000;

    /**
     * Guards sInstance and sLifecycleListener. Java monitors are reentrant, so buildInstance and
     * startLifecycleListener can take the lock again while a caller already holds it.
     */
    private static final Object sCreationLock = new Object();

    /**
     * Static, so a request made through recordNextLaunchReason survives replacement of the
     * instance. recordActivityCreated consumes the request and clears it.
     */
    private static AtomicBoolean shouldRecordNextLaunch = new AtomicBoolean(false);

    private static MLNSession sInstance;


    /**
     * Shared by all instances. start or attachToContext creates it, and end clears it.
     */
    private static MLNSessionLifecycleListener sLifecycleListener;

    /**
     * Assigned only in buildInstance, and every branch there either assigns it or rethrows, so a
     * returned instance always has a paywall.
     */
    private Paywall mPaywall;


    /**
     * build instance of {@link MLNSession} to be used app wide
     */
    private static MLNSession buildInstance(final Context context, final boolean restoreExisting) {
        // Makes builds run one at a time, both with each other and with the singleton accessors
        // that call this method.
        synchronized (sCreationLock) {
            final MLNSession instance;
            final Clock clock = Clock.systemDefaultZone();
            final SettingRetriever settingRetriever =
                    AppStateManager.INSTANCE.getAppData().component1();
            // Falls back to a fixed name when the "name" setting is absent. The result is passed
            // to each recorder's startSession and attach.
            final String appName = settingRetriever.getSettingForKey("name").or("Sample Courier");

            // Even with restoreExisting false, the persisted session is read first and handed to
            // getNewSessionInfo along with the clock. When nothing is persisted, null is passed.
            SessionInfo sessionInfo = SessionInfo.getExistingMostRecentSession(context, DataUtils.gson());
            if (null == sessionInfo || !restoreExisting) {
                sessionInfo = SessionInfo.getNewSessionInfo(context, clock, sessionInfo);
            }
            instance = new MLNSession(appName, clock, sessionInfo);

            // The constructor has already added the counting recorder, so the counter stays first
            // in the list and receives each event before this recorder and the rest.
            instance.addRecorder(new DebugEventRecorder(clock));

            // if we are configured to use Firebase, we will want to perform some additional setup
            if(BuildConfig.USE_FIREBASE) {
                // Only builds with USE_FIREBASE prepare the TrackEventUseCase repository.
                // recordActivityCreated later invokes the same use case.
                instance.trackEventUseCase.repositorySetup(context);
            }

            final String comScoreClientId = settingRetriever.getSettingForKey("COMSCORE_CLIENT_ID").orNull();
            final String comScorePubSecret = settingRetriever.getSettingForKey("COMSCORE_PUB_SEC").orNull();
            // Both ComScore settings must be non-empty. A missing or empty value in either one
            // disables that recorder.
            if (!Strings.isNullOrEmpty(comScoreClientId)
                    && !Strings.isNullOrEmpty(comScorePubSecret)
                    ) {
                final Optional<EventRecorder> eventRecorder = createComscoreRecorder(comScoreClientId, comScorePubSecret);
                if (eventRecorder.isPresent()) {
                    instance.addRecorder(eventRecorder.get());
                    Timber.d("Attaching ComScore Analytics");
                } else {
                    Timber.d("Failed loading extension for ComScore Analytics");
                }
            } else {
                Timber.d("Disabling ComScore Analytics");
            }


            final String chartBeatAccount = settingRetriever.getSettingForKey("CHARTBEAT_ACCOUNT_ID").orNull();
            final String chartBeatDomain = settingRetriever.getSettingForKey("CHARTBEAT_DOMAIN").orNull();

            // Chartbeat follows the same rule: the account and the domain must both be non-empty.
            // The recorder receives the application context, not the context passed in.
            if (!Strings.isNullOrEmpty(chartBeatAccount) && !Strings.isNullOrEmpty(chartBeatDomain)) {
                instance.addRecorder(new ChartbeatAnalyticRecorder(
                        context.getApplicationContext(),
                        chartBeatAccount,
                        chartBeatDomain
                ));
            } else {
                Timber.d("Disabling Chartbeat Analytics because setting(s) are not present.");
            }


            /*---------PAYWALL SETUP------------*/
            final String sanitizedAppName = "Sample Courier".replaceAll("\\s+", "_").replaceAll("\\W", "");
            // Whitespace runs become underscores, then every non-word character is removed, so a
            // name like "My News!" becomes "My_News" and the folder becomes "My_News-paywall".
            // mkdirs runs only when the directory is missing, and its result is ignored.
            final File storageDirectory = new File(context.getFilesDir(), sanitizedAppName + "-paywall");
            if (!storageDirectory.exists()) {
                //noinspection ResultOfMethodCallIgnored
                storageDirectory.mkdirs();
            }
            // A paywall override stored in shared preferences takes priority over settings. OFF
            // gives a disabled service, DEBUG gives a debug service, and any other value parses
            // the PAYWALL_CONFIG setting.
            final AdvancedSettingsFragment.PaywallOverride override = AdvancedSettingsFragment.getPaywallOverride(AppStateManager.INSTANCE.getSharedPreferences(context));
            if (override.equals(AdvancedSettingsFragment.PaywallOverride.OFF)) {
                instance.mPaywall = PaywallService.createDisabledService(storageDirectory);
            } else if (override.equals(AdvancedSettingsFragment.PaywallOverride.DEBUG)) {
                instance.mPaywall = PaywallService.createDebugService(storageDirectory);
            } else {
                final String paywallConfigYaml = settingRetriever.getSettingForKey("PAYWALL_CONFIG").orNull();
                // Derived from the shared client through newBuilder, so it keeps that client's
                // configuration and, as OkHttp does, shares its connection pool.
                final OkHttpClient client = AppStateManager.httpClient.newBuilder().build();
                try {
                    final PaywallService service = PaywallService.parse(paywallConfigYaml, storageDirectory, client);
                    instance.mPaywall = new FailSafePaywall(service);
                } catch (Exception ex) {
                    // In test builds a parse failure propagates out of buildInstance. Otherwise it
                    // is logged and the paywall falls back to the disabled service in the same
                    // storage directory.
                    if (BuildConfig.TEST_MODE) {
                        throw ex; // crash out!
                    }
                    Timber.e(ex, "Failed to construct paywall, using disabled ");
                    instance.mPaywall = PaywallService.createDisabledService(storageDirectory);
                }
            }
            Timber.d("PAYWALL Enabled: %s (auth=%b)", instance.mPaywall.getStatus().isPaywallEnabled(), instance.mPaywall.getStatus().isUserAuthorized());

            if(BuildConfig.TEST_MODE) {
                // Test builds always run in debug mode, which also makes sure a Timber DebugTree
                // is planted.
                instance.setDebugMode(true);
            }

            // Casts the setting retriever to ContentWarden. If the app data supplies a retriever
            // of another type, the cast throws ClassCastException.
            instance.privacyManager = GetPrivacyManagerUseCase.INSTANCE.init(context, (ContentWarden)settingRetriever,false);

            return instance;
        }
    }

    /**
     * Creates the {@link EventRecorder} for Quantcast analytics
     *
     * @param quantcastId Quantcast apiKey, if available
     * @return optional quantcast event recorder
     */
    private static Optional<EventRecorder> createQuantcastRecorder(final Context context, final String quantcastId) {
        // Returns absent unless the key is non-empty and Play Services is available. Availability
        // is computed first, so it is checked even when the key is empty.
        EventRecorder eventRecorder = null;
        final boolean playServicesAvailable = PlayServicesUtils.isGooglePlayServicesAvailable(context);

        //if we don't have the play services or we dont have our quantcast id api key, we will not load
        if (!Strings.isNullOrEmpty(quantcastId) // confirm we have a key
                && playServicesAvailable // and have the ability to load the recorder
                ) {
            //we are good to load the recorder
            eventRecorder = new QuantcastAnalyticsRecorder(quantcastId);
        }

        return Optional.fromNullable(eventRecorder);
    }

    private static Optional<EventRecorder> createComscoreRecorder(final String comscoreClientId, final String comscorePubSecret) {
        // Builds the ComScore recorder with the client ID and publisher secret and wraps it in a
        // present Optional. A constructor result is never null, so this does not return absent.
        return Optional.<EventRecorder>of(
                new ComscoreEventRecorder(comscoreClientId, comscorePubSecret)
        );
    }

    public static void configureSentry(final Context context) {
        final String appDsnOverridePath = "";
        final String appDsnPath;
        final String appMinVersion;
        // Picks a DSN in priority order. A non-empty override wins. Otherwise a test build outside
        // the app whose ID matches the literal gets a null DSN. Otherwise the DSN and minimum
        // version come from SENTRY_V2_DSN and SENTRY_MIN_VERSION.
        if (!Strings.isNullOrEmpty(appDsnOverridePath)) {
            Timber.i("Setting APP DSN to Debug override");
            appDsnPath = appDsnOverridePath;
            appMinVersion = null;
        } else if (BuildConfig.TEST_MODE && !"1316".equals(AppStateManager.INSTANCE.getAppId())) {
            // don't report anything in dev mode
            Timber.i("In test mode but not in the test app so we will only store events");
            appDsnPath = null;
            appMinVersion = null;
        } else {
            Timber.i("Using DSN From settings");
            final SettingRetriever retriever = AppStateManager.INSTANCE.getAppData().component1();
            appDsnPath = retriever.getSettingForKey("SENTRY_V2_DSN").orNull();
            appMinVersion = retriever.getSettingForKey("SENTRY_MIN_VERSION").orNull();
        }
        // The app version is lowercased and has "-dev" removed before it is compared against the
        // minimum version.
        final String fullVersion = "v5.12.12(v5.12.12)".toLowerCase().replace("-dev", "");
        if (appDsnPath != null && SentryManager.isValidVersion(appMinVersion, fullVersion)) {
            DebugUtils.init(context);
            // don't initialise if we have a non null release
            if (null == Sentry.getStoredClient().getRelease()) {
                SentryManager.configureSentry(context, appDsnPath, Looper.getMainLooper().getThread());
            }
        }
    }

    public static void recordNextLaunchReason() {
        // Arms a one-shot flag: the next recordActivityCreated, on whichever instance is current,
        // records an app-open event and clears the flag.
        shouldRecordNextLaunch.set(true);
    }

    private boolean mDebugMode = false;

    private MLNEventFactory mEventFactory = null;
    /**
     * A CopyOnWriteArrayList lets addRecorder run while another thread iterates. Each loop sees
     * the list as it was when that iteration began.
     */
    private List<EventRecorder> mRecorders;
    private SessionInfo mInfo;
    /**
     * Always the first recorder in mRecorders. The article, banner and category count getters read
     * from it.
     */
    private CounterRecorder mCountingRecorder;

    /**
     * Each MLNSession owns one persistence service, and end completes it.
     */
    private SessionPersistenceService sessionPersistenceService;

    private final String appName;
    private final String appVersion;
    private final TrackEventUseCase trackEventUseCase = new TrackEventUseCase();

    private Clock mClock;

    /**
     * Lazily builds the singleton from the most recent persisted session, or from a new one when
     * nothing is stored. It attaches recorders instead of starting them, so no recorder is told a
     * new session began. Later calls return the same instance until getNewInstance replaces it.
     */
    public static MLNSession getExistingInstance(final Context context) {
        synchronized (sCreationLock) {
            if (null == sInstance) {
                sInstance = buildInstance(context, true);
                sInstance.attachToContext(context);
                Timber.d("Existing Instance: Restored session instance %s", sInstance.getSessionId());
            }
            return sInstance;
        }
    }

    public static MLNSession getNewInstance(final Context context) {
        // Ends the current instance first: lifecycle listener, end time, recorders and persistence
        // stream. It then builds a replacement that ignores any stored session and starts that
        // replacement.
        synchronized (sCreationLock) {
            if (null != sInstance) {
                Timber.d("Creating new session and called end session for %s", sInstance.getSessionId());
                sInstance.end(context);
            }
            sInstance = buildInstance(context, false);
            Timber.d("New Instance: Created all new instance %s", sInstance.getSessionId());
            sInstance.start(context);
        }
        return sInstance;
    }


    private MLNSession(final String appName, final Clock clock, final SessionInfo sessionInfo) {
        // A null clock falls back to the system default zone. The counting recorder is added here
        // so it comes before every recorder added later.
        mClock = clock != null ? clock : Clock.systemDefaultZone();
        mInfo = sessionInfo;
        mRecorders = new CopyOnWriteArrayList<>();
        mCountingRecorder = new CounterRecorder();
        mRecorders.add(mCountingRecorder);
        this.appName = appName;
        appVersion = "v5.12.12(v5.12.12)";
        mEventFactory = new MLNEventFactory(this);
        this.sessionPersistenceService = new SessionPersistenceService();
    }

    public void addRecorder(final EventRecorder recorder) {
        mRecorders.add(recorder);
    }

    public void start(final Context context) {
        // Refreshes the session's end time before telling each recorder a session started.
        // isExpired measures from that end time.
        startLifecycleListener(context);
        mInfo.updateEndTime(mClock);
        if (!mRecorders.isEmpty()) {
            for (final EventRecorder recorder : mRecorders) {
                recorder.startSession(context, appName, appVersion, this);
            }
        }
    }

    public void attachToContext(final Context context) {
        // Unlike start, this leaves the end time alone and calls attach rather than startSession
        // on each recorder.
        startLifecycleListener(context);
        if (!mRecorders.isEmpty()) {
            for (final EventRecorder recorder : mRecorders) {
                recorder.attach(context, appName, appVersion);
            }
        }
    }

    public void end(final Context context) {
        // Stamps the final end time, notifies the recorders, then completes the persistence
        // stream. observeOn delivers completion after any queued updates, so writes requested
        // earlier still run.
        endLifecycleListener(context);
        mInfo.updateEndTime(mClock);
        if (!mRecorders.isEmpty()) {
            for (final EventRecorder recorder : mRecorders) {
                recorder.endSession(context, this);
            }
        }
        this.sessionPersistenceService.end();
    }

    private void startLifecycleListener(final Context context) {
        synchronized (sCreationLock) {
            // Creates the shared listener only when none exists, so repeated start and attach
            // calls do not create a second one. The cast requires the application context to be
            // MobileLocalNewsApplication.
            if (null == sLifecycleListener) {
                sLifecycleListener = new MLNSessionLifecycleListener(
                        (MobileLocalNewsApplication) context.getApplicationContext());
            }
        }
    }

    private void endLifecycleListener(final Context context) {
        synchronized (sCreationLock) {
            // Removes the listener's callbacks and clears the field, so the next start or attach
            // creates a fresh listener.
            if (null != sLifecycleListener) {
                sLifecycleListener.removeCallbacks((MobileLocalNewsApplication) context.getApplicationContext());
                sLifecycleListener = null;
            }
        }
    }

    @Override
    public int getArticlesViewed() {
        return mCountingRecorder.getArticlesViewed();
    }

    @Override
    public int getBannerAdRotations() {
        return mCountingRecorder.getBannerAdRotations();
    }

    @Override
    public int getCategoriesVisited() {
        return mCountingRecorder.getCategoriesVisited();
    }

    public Clock getClock() {
        return mClock;
    }

    void setClock(final Clock clock) {
        mClock = clock;
    }

    @Override
    public Duration getDuration() {
        return mInfo.getDuration();
    }

    @Override
    public ZonedDateTime getEndDate() {
        return mInfo.getEndDate();
    }

    public MLNEventFactory getEventFactory() {
        return mEventFactory;
    }

    @Override
    public SessionInfo getLastSession() {
        return mInfo.getLastSession();
    }

    @Override
    public double getLatitude() {
        return mInfo.getLatitude();
    }

    @Override
    public double getLongitude() {
        return mInfo.getLongitude();
    }

    @Override
    public String getSessionId() {
        return mInfo.getSessionId();
    }

    @Override
    public ZonedDateTime getStartDate() {
        return mInfo.getStartDate();
    }

    @Override
    public int getSubcategoriesVisited() {
        return mCountingRecorder.getSubcategoriesVisited();
    }

    public boolean inDebugMode() {
        return mDebugMode;
    }

    @Override
    public boolean isClosed() {
        return mInfo.isClosed();
    }

    public boolean isExpired(final long millisTillExpire) {
        ZonedDateTime now = ZonedDateTime.now(mClock);
        // Measures the time from the last stamped end time to now on the session clock. The
        // comparison is strict: with the 600000 ms of APP_TIMEOUT_LENGTH, a gap of exactly 600000
        // ms is not expired but 600001 ms is. An end date in the future gives a negative gap,
        // which is never expired.
        Duration sinceLastEvent = Duration.between(mInfo.getEndDate(), now);

        return sinceLastEvent.toMillis() > millisTillExpire;
    }

    public void queueStore(final Context context) {
        // The SessionInfo is passed by reference and serialized only when the IO thread runs the
        // request, so the file reflects its state at write time, not at call time.
        this.sessionPersistenceService.requestUpdate(context, DataUtils.gson(), this.mInfo);
    }

    /**
     * Updates the session end time and passes the event to all recorders.
     */
    public void recordEvent(final Event event) {
        // Each event moves the end time forward, which resets the gap that isExpired measures.
        mInfo.updateEndTime(mClock);
        if (!mRecorders.isEmpty()) {
            for (final EventRecorder recorder : mRecorders) {
                recorder.onEvent(event);
            }
        }
    }

    /**
     * Records the launch reason if one was requested, then calls onActivityCreated on all
     * attached recorders.
     */
    public void recordActivityCreated(final Activity activity) {
        // Because the flag is static, only the first activity created after recordNextLaunchReason
        // records an app-open event. A non-empty launch reason in the intent counts as a push
        // open, and anything else counts as a launcher open. Each path sends the event to the
        // recorders and separately through trackEventUseCase.
        if (shouldRecordNextLaunch.get()) {

            final String launchReason = RouterActivity.getLaunchReason(activity.getIntent());
            if (!Strings.isNullOrEmpty(launchReason)) {
                Timber.d("App opened from push: %s", launchReason);
                recordEvent(new MLNEventFactory(this).createPushAppOpenEvent(launchReason));
                trackEventUseCase.invoke(CustomEventDataMapper.INSTANCE.mapAppOpenFromPushEventData(launchReason));
            } else {
                Timber.d("App opened from launcher");
                recordEvent(new MLNEventFactory(this).createAppOpenFromLauncherEvent());
                trackEventUseCase.invoke(CustomEventDataMapper.INSTANCE.mapAppOpenFromLauncherEventData());
            }

            shouldRecordNextLaunch.set(false);
        }
        if (!mRecorders.isEmpty()) {
            for (final EventRecorder recorder : mRecorders) {
                recorder.onActivityCreated(activity);
            }
        }
    }

    /**
     * Calls onActivityDestroyed on all attached recorders.
     */
    public void recordActivityDestroyed(final Activity activity) {
        if (!mRecorders.isEmpty()) {
            for (final EventRecorder recorder : mRecorders) {
                recorder.onActivityDestroyed(activity);
            }
        }
    }

    /**
     * Calls onActivityPaused on all attached recorders and queues the session to be stored.
     */
    public void recordActivityPaused(final Activity activity) {
        if (!mRecorders.isEmpty()) {
            for (final EventRecorder recorder : mRecorders) {
                recorder.onActivityPaused(activity);
            }
        }
        // Pausing is where the session is saved. The call only queues the write, and the file is
        // written later on an IO thread.
        queueStore(activity);
    }

    /**
     * Calls onActivityResumed on all attached recorders.
     */
    public void recordActivityResumed(final Activity activity) {
        if (!mRecorders.isEmpty()) {
            for (final EventRecorder recorder : mRecorders) {
                recorder.onActivityResumed(activity);
            }
        }
    }

    /**
     * Calls onActivityStarted on all attached recorders.
     */
    public void recordActivityStarted(final Activity activity) {
        if (!mRecorders.isEmpty()) {
            for (final EventRecorder recorder : mRecorders) {
                recorder.onActivityStarted(activity);
            }
        }
    }

    /**
     * Calls onActivityStopped on all attached recorders.
     */
    public void recordActivityStopped(final Activity activity) {
        if (!mRecorders.isEmpty()) {
            for (final EventRecorder recorder : mRecorders) {
                recorder.onActivityStopped(activity);
            }
        }
    }

    public void setDebugMode(final boolean debugMode) {
        // Turning debug on plants a DebugTree only if none is already planted, so repeated calls
        // do not duplicate log lines. Turning it off only clears the flag and leaves any planted
        // tree in place.
        mDebugMode = debugMode;
        if (debugMode) {
            Boolean hasDebugTree = false;
            for (final Timber.Tree tree : Timber.forest()) {
                if (tree instanceof Timber.DebugTree) {
                    hasDebugTree = true;
                    break;
                }
            }
            if (!hasDebugTree) {
                // build a debug tree instance if we don't have one
                Timber.plant(new Timber.DebugTree());
                Timber.i("Planted new DebugTree!");
            }
        }
    }

    /**
     * Assigned during buildInstance, so it is never null on an instance obtained through
     * getExistingInstance or getNewInstance.
     */
    public Paywall getPaywall() {
        return mPaywall;
    }

    /**
     * Privacy manager set up when the instance is built
     **/
    private PrivacyManager privacyManager;

    public PrivacyManager getPrivacyManager() {
        return privacyManager;
    }

    /**
     * Convenience class to centralize the logic for updating the persisted session
     */
    private static class SessionPersistenceService {

        /**
         * SerializedSubject lets requestUpdate be called from any thread. observeOn hands requests
         * to an IO thread one at a time, in the order received, so two file writes never overlap.
         */
        private final Subject<SessionPersister, SessionPersister> updateBus = new SerializedSubject<>(PublishSubject.create());
        /**
         * Set only in onCompleted, which runs on the IO thread.
         */
        private boolean ended = false;
        /**
         * Subscribes during construction because a PublishSubject delivers only to current
         * subscribers. Requests posted before a subscription existed would be lost.
         */
        private final Subscription updateSubscription = updateBus.observeOn(Schedulers.io()).subscribe(new Observer<SessionPersister>() {
            @Override
            public void onCompleted() {
                Timber.i("Ending session persistence service");
                ended = true;
                // The field is already assigned when this runs, since completion comes only from
                // end(), which is called after construction.
                updateSubscription.unsubscribe();
            }

            @Override
            public void onError(final Throwable e) {
                Timber.e(e, "Failed to propagate session update");
            }

            @Override
            public void onNext(final SessionPersister sessionPersister) {
                // Catching every Throwable here keeps one failed write from terminating the
                // stream, so later updates still run.
                try {
                    sessionPersister.run();
                } catch (final Throwable t) {
                    Timber.e(t, "Failed while attempting to run session persister %s", sessionPersister);
                }
            }
        });

        public SessionPersistenceService() {
        }

        public void requestUpdate(final Context context, final Gson gson, final SessionInfo info) {
            if (ended) {
                Timber.e(new Throwable(), "skipping update request after persister has ended");
            }
            updateBus.onNext(new SessionPersister(context, gson, info));
        }

        public void end() {
            if (!ended) {
                updateBus.onCompleted();
            }
        }

        private static class SessionPersister implements Runnable {
            /**
             * The application context and Gson are held weakly, so either can be collected. If
             * either is gone when the request runs, run returns without writing.
             */
            private WeakReference<Context> wContext;
            private WeakReference<Gson> wGson;
            private SessionInfo mInfo;

            public SessionPersister(final Context context, final Gson gson, final SessionInfo info) {
                wContext = new WeakReference<>(context.getApplicationContext());
                wGson = new WeakReference<>(gson);
                mInfo = info;
            }

            @Override
            public void run() {
                final Context context = wContext.get();
                final Gson gson = wGson.get();
                if (context == null || gson == null || mInfo == null) {
                    return; // no data to store or way to store it
                }

                // The SessionInfo chooses its own file location from the context.
                File file = mInfo.getSessionInfoFile(context);

                // Creates missing parent directories and then the file. A failure is only logged,
                // and the write below is still attempted.
                if (!file.exists()) {
                    try {
                        // try to create file
                        File parentFile = file.getParentFile();
                        if (!parentFile.exists()) {
                            //noinspection ResultOfMethodCallIgnored
                            parentFile.mkdirs();
                        }
                        //noinspection ResultOfMethodCallIgnored
                        file.createNewFile();

                    } catch (IOException e) {
                        Timber.d(e, "Could not create session file!");
                    }
                }

                try {
                    // FileOutputStream truncates an existing file, so each run replaces the whole
                    // file with the current JSON. The writer encodes with the platform default
                    // charset.
                    final FileOutputStream fs = new FileOutputStream(file);
                    final String json = gson.toJson(mInfo);
                    final OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fs);
                    outputStreamWriter.write(json);
                    outputStreamWriter.flush();
                    outputStreamWriter.close();
                    fs.flush();
                    fs.close();
                } catch (final IOException e) {
                    Timber.e(e, "Failed to write out session");
                }
            }
        }
    }
}
