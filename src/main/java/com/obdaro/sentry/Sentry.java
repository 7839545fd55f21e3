package com.obdaro.sentry;

import com.obdaro.sentry.data.SentryEvent;
import com.obdaro.sentry.data.SentryException;
import com.obdaro.sentry.service.SentryEventFactory;
import com.obdaro.sentry.service.SentryEventStore;
import com.obdaro.sentry.service.SentryEventStoreImpl;
import com.obdaro.sentry.service.SentryExceptionFactory;
import com.obdaro.sentry.service.SentryExceptionHandler;
import com.obdaro.sentry.service.SentryNetwork;
import com.google.common.base.Predicate;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 *
 * Creates and uploads Sentry Events to the Sentry API via a DSN
 *
 * Configuration is done via {@link Sentry.Config} to create the instance.
 *
 * Stored events are automatically sent on init.
 *
 *
 */
public class Sentry {
    /**
     * Holds the only live instance; init replaces it, so events go to the most recently configured
     * DSN and store.
     */
    private static Sentry INSTANCE;

    /**
     * Builds every service before sending, so stored events from earlier runs are submitted on
     * each init, not only the first.
     */
    public static void init(Config config){
        INSTANCE = new Sentry(config);
        INSTANCE.sendSavedEvents();
    }

    public static boolean isConfigured() {
        return INSTANCE != null;
    }

    /**
     * For testing
     * This is managed as singleton instance so your Application should generally only initialize once.
     */
    protected static void clear(){
        INSTANCE = null;
    }

    /**
     * Start monitoring uncaught exceptions
     * @param thread the thread whose uncaught exceptions are captured
     */
    public static void installUncaughtExceptionHandler(Thread thread){
        // Throws IllegalStateException before init rather than a NullPointerException from the
        // null instance.
        checkState();
        INSTANCE.setExceptionHandler(thread);
    }

    /**
     * Generate a Sentry Event from the parameters and store it locally.
     *
     * Throws an {@link IOException} if the there is an error writing to storage.
     *
     * @param throwable an exception to log
     * @param level the severity of the event
     * @param message The message to include with the throwable
     */
    public static void logException(@Nullable Throwable throwable,
                                    @NotNull SentryEvent.Level level,
                                    @Nullable String message) throws IOException {
        checkState();
        // A null throwable produces a plain message event, so logMessage shares this path.
        SentryEvent event = INSTANCE.newEvent(throwable, level, message);
        INSTANCE.storeEvent(event);
    }

    /**
     * Record a plain message to sentry as and event.
     * @param level the severity level of this event
     * @param message the text to send to sentry
     * @throws IOException if we can't write to storage
     */
    public static void logMessage(@NotNull SentryEvent.Level level,
                                  @Nullable String message) throws IOException {
        logException(null, level, message);
    }

    /**
     * Builds the event without storing it; pass it to saveEvent to persist it for the next send.
     */
    public static SentryEvent createEvent(@Nullable Throwable throwable,
                                          @NotNull SentryEvent.Level level,
                                          @Nullable String message){
        checkState();
        return INSTANCE.newEvent(throwable, level, message);
    }

    public static void saveEvent(SentryEvent event) throws IOException {
        checkState();
        INSTANCE.storeEvent(event);
    }

    private static void checkState(){
        if (INSTANCE == null) {
            throw new IllegalStateException("Sentry must be initialized before use");
        }
    }


    private final SentryNetwork sentryNetwork;
    private final SentryEventStore eventStore;
    private final SentryEventFactory eventFactory;
    private final SentryExceptionHandler exceptionHandler;

    /**
     * A null network or gson in the config falls back to a fresh default instance; dsn and
     * storeLocation have no default.
     */
    private Sentry(Config config){
        OkHttpClient network = config.network;
        if (network == null) {
            network = new OkHttpClient();
        }
        Gson gson = config.gson;
        if (gson == null) {
            gson = new Gson();
        }

        // Throws IllegalArgumentException here if the DSN does not parse or lacks exactly one path
        // segment, so a bad DSN fails at init.
        sentryNetwork = new SentryNetwork(network, config.dsn);
        eventStore = new SentryEventStoreImpl(gson, config.storeLocation);
        // The listener and filter may still be null here; parseHooks is never null because Config
        // starts it as an empty map.
        eventFactory = new SentryEventFactory(config.listener, config.filter, config.parseHooks);
        // The handler shares this factory and store, so crashes are stored in the same place
        // sendSavedEvents reads from.
        exceptionHandler = new SentryExceptionHandler(eventFactory, eventStore);
    }


    private void sendSavedEvents(){
        eventStore.submitEvents(sentryNetwork);
    }

    private void setExceptionHandler(Thread thread){
        exceptionHandler.installHandler(thread);
    }

    private SentryEvent newEvent(@Nullable Throwable throwable,
                                 SentryEvent.Level level,
                                 @Nullable String message){
        SentryEvent event;
        if (throwable != null) {
            event = eventFactory.createFromThrowable(throwable, level, message);
        } else {
            event = eventFactory.createMessage(level, message);
        }
        return event;
    }

    private void storeEvent(SentryEvent event) throws IOException {
        eventStore.storeEvent(event);
    }




    /**
     * Returns the SentryException used for a throwable of the registered class.
     */
    public interface ParseThrowableHook {
        SentryException parseThrowable(SentryExceptionFactory exceptionFactory, Throwable throwable);
    }

    public interface OnCaptureListener {
        void onEventCapture(SentryEvent event);
    }

    public static class Config {
        // we have defaults in case they're not provided
        private OkHttpClient network = null;
        private Gson gson = null;
        private Predicate<String> filter = null;
        private OnCaptureListener listener = null;
        /**
         * Keyed by exact class; registering the same class again replaces the earlier hook.
         */
        private Map<Class<? extends Throwable>, ParseThrowableHook> parseHooks = new HashMap<>();
        // things that must be provided
        private final String dsn;
        private final File storeLocation;

        public Config(String dsn, File storeLocation){
            this.dsn = dsn;
            this.storeLocation = storeLocation;
        }



        /**
         * Use this network instance for sending data
         */
        public Config network(OkHttpClient network){
            this.network = network;
            return this;
        }

        public Config gson(Gson gson){
            this.gson = gson;
            return this;
        }

        /**
         * set the determination for whether a stack trace line is included in a
         * possible crash report.
         *
         * @param filter a filter that returns true for in-app class names
         */
        public Config inAppFilter(Predicate<String> filter){
            this.filter = filter;
            return this;
        }

        public Config captureListener(OnCaptureListener listener){
            this.listener = listener;
            return this;
        }


        /**
         * register a hook used to customize the parsing of a particular type of error.
         */
        public Config registerParseHook(Class<? extends Throwable> throwableClass,
                                           ParseThrowableHook hook){

            // Only the last hook registered for a class is kept.
            parseHooks.put(throwableClass, hook);
            return this;
        }


    }

}
