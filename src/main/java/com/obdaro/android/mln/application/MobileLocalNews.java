/*
 * Sets up process-wide state when the application starts. onCreate reads device facts and the
 * saved app id, preloads Joda time zones off the main thread, and builds the shared OkHttp client,
 * the Picasso singleton, a thread pool, the network client and the image utilities. Everything is
 * kept in static fields behind static getters, so other code can reach it without a context.
 * Content, settings, weather and push modules arrive later through their setters, and their
 * checked getters throw until then. updateAppSettings builds a ContentWarden on the IO scheduler
 * for a caller to hand to setAppContent.
 */
package com.obdaro.android.mln.application;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.multidex.MultiDexApplication;

import com.obdaro.android.common.FastDateTimeZoneProvider;
import com.obdaro.android.mln.BuildConfig;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.injection.PushModule;
import com.obdaro.android.mln.app.injection.WeatherModule;
import com.obdaro.android.mln.application.loading.LoadingActivity;
import com.obdaro.android.mln.application.location.ObservableLocationService;
import com.obdaro.android.mln.application.roots.CategoryRootMode;
import com.obdaro.android.mln.application.roots.FrontPageRootMode;
import com.obdaro.android.mln.application.roots.RootMode;
import com.obdaro.android.ui.article.utils.ArticleTemplate;
import com.obdaro.android.mln.images.CoreImageUtils;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.tester.AdvancedSettingsFragment;
import com.obdaro.android.tools.data.CacheUtils;
import com.obdaro.mlndata.content.ContentRetriever;
import com.obdaro.mlndata.content.warden.ContentWarden;
import com.obdaro.mlndata.content.SettingRetriever;
import com.obdaro.mlndata.content.ContentSource;
import com.obdaro.mlndata.content.util.Categories;
import com.obdaro.mlndata.content.warden.CategoryConverter;
import com.obdaro.mlndata.content.warden.MlnContentSource;
import com.obdaro.mlndata.network.OkHttpNetworkClient;
import com.obdaro.mlndata.network.OkNetwork;
import com.obdaro.time.Clock;
import com.obdaro.time.SystemClock;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.jakewharton.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import debug.stetho.StethoHelper;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URLEncoder;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

import org.joda.time.LocalDateTime;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

import timber.log.Timber;

import static com.google.common.base.MoreObjects.firstNonNull;
import static com.google.common.base.Preconditions.checkNotNull;

public class MobileLocalNews extends MultiDexApplication {

    public static final String TAG = MobileLocalNews.class.getSimpleName();

    public static final String SHARED_PREFS_NAME = TAG + ".shared-preferences";
    /**
     * Preference key under which setAppId stores the chosen app id, so the choice survives a
     * restart and is read back in setApplicationProperties.
     */
    private static final String PREF_SAVED_APP_ID = TAG + ".SAVED_APP_ID";

    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes, the size limit handed to the OkHttp response cache.
     */
    private static final int CACHE_SIZE_5MB = 5 * 1024 * 1024;

    private static String appId;
    private static RootMode rootMode;

    private static String osVersion;
    private static String phoneModel;

    private static Clock clock = SystemClock.getInstance();

    private static Location detectedLocation;

    private static CoreImageUtils coreImageUtils;
    private static ContentRetriever content;
    private static SettingRetriever settings;
    private static WeatherModule weatherModule;
    private static PushModule pushModule;

    private static boolean loadingComplete = false;

    private static ArticleTemplate articleTemplate;
    private static ListeningExecutorService executorService;
    private static OkNetwork networkService;
    /**
     * Created in onCreate; addBackgroundSub fails with a NullPointerException if it is called
     * before that.
     */
    private static CompositeSubscription backgroundSubscriptions;
    private Subscription jodaInitSub;
    private OkHttpClient httpClient;

    public static void restartApp(Activity activity) {
        Timber.i("Restarting application as requested by %s", activity);
        Intent loadingIntent = new Intent(activity, LoadingActivity.class);
        // NEW_TASK together with CLEAR_TASK discards the whole current task, so LoadingActivity
        // starts as the root of a fresh one rather than on top of the old screens.
        loadingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Test builds carry the current app id along, so the restarted loading flow keeps the
        // selection instead of falling back to the saved one.
        if (BuildConfig.TEST_MODE) {
            loadingIntent.putExtra(LoadingActivity.EXTRA_SELECTED_APP_ID, appId);
        }
        activity.startActivity(loadingIntent);
        activity.finish();
    }

    public static String getAppId() {
        return appId;
    }

    public static String getOsVersion() {
        return osVersion;
    }

    public static String getPhoneModel() {
        return phoneModel;
    }

    public static Location getDetectedLocation() {
        return detectedLocation;
    }

    public static RootMode getRootMode() {
        return rootMode;
    }

    public static ArticleTemplate getArticleTemplate() {
        return articleTemplate;
    }

    public static SharedPreferences getSharedPreferences(Context context) {
        Preconditions.checkNotNull(context, "Cannot fetch shared preferences from a null context");
        return context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
    }

    public static Clock getClock() {
        return clock;
    }

    public static ListeningExecutorService getExecutorService() {
        return executorService;
    }

    public static void addBackgroundSub(Subscription subscription) {
        backgroundSubscriptions.add(subscription);
    }

    public static OkNetwork getNetworkService() {
        return networkService;
    }

    public static CoreImageUtils getCoreImageUtils() {
        return coreImageUtils;
    }

    public static ContentRetriever getContentRetriever() {
        // Throws a NullPointerException with this message until setAppContent has run, and again
        // after setAppId clears the content.
        return checkNotNull(content, "Content was accessed before being set");
    }

    public static SettingRetriever getSettingRetriever() {
        return checkNotNull(settings, "Settings were accessed before being set");
    }

    public static WeatherModule getWeatherModule() {
        return checkNotNull(weatherModule, "Weather module accessed before being set");
    }

    public static boolean isLoadingComplete() {
        return loadingComplete;
    }

    public static PushModule getPushModule() {
        return checkNotNull(pushModule, "Push module accessed before being set");
    }

    public static MobileLocalNews getInstance(Context context) {
        // Casts the application context, so it throws ClassCastException unless the manifest
        // registers this class as the application.
        return (MobileLocalNews) context.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if (BuildConfig.TEST_MODE) {
            Timber.plant(new Timber.DebugTree());
        }

        // Must exist before any caller of addBackgroundSub runs.
        backgroundSubscriptions = new CompositeSubscription();
        // Device properties and the app id are read first, so they are available to anything that
        // starts afterwards.
        setApplicationProperties();
        startJodaTime();
        // startServices assigns httpClient, which startExceptionLogging later reads from
        // setAppSettings; that setter therefore has to run after onCreate.
        startServices();

        Timber.i("**********************************************************");
        Timber.i("Starting Mobile Local News");
        Timber.i("(AppID: %s, AppName: %s, Version: %s)",
                getAppId(), "Example Daily", "v4.17.0.6");
        Timber.i("**********************************************************");
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        jodaInitSub.unsubscribe();
        jodaInitSub = null;
    }

    public void setAppId(String appId) {
        // Dropping the old content makes getContentRetriever throw until content for the new id is
        // set, so nothing keeps serving the previous app's data.
        content = null;
        // apply() writes to disk in the background; the in-memory prefs and the static field are
        // updated right away.
        getSharedPreferences(this).edit().putString(PREF_SAVED_APP_ID, appId).apply();
        this.appId = appId;
    }

    public Observable<ContentWarden> updateAppSettings() {
        // These three values are read when the method is called, not when the Observable is
        // subscribed, so a later change to the app id or preferences does not affect an Observable
        // that already exists.
        final OkNetwork network = getNetworkService();
        final String appId = getAppId();
        final boolean showHidden = shouldShowHiddenContent();
        return Observable.create(new Observable.OnSubscribe<ContentWarden>() {
            @Override
            public void call(Subscriber<? super ContentWarden> subscriber) {
                ContentWarden wardenToReturn = null;
                Exception exception = null;
                // Any exception from building the warden is caught and delivered through onError
                // instead of being thrown on the IO thread.
                try {
                    wardenToReturn = createWarden(network, appId, showHidden);
                } catch (Exception e) {
                    exception = e;
                }

                if (wardenToReturn != null) {
                    subscriber.onNext(wardenToReturn);
                    subscriber.onCompleted();
                } else {
                    subscriber.onError(exception);
                }
            }
        }).subscribeOn(Schedulers.io());
    }

    public void setAppContent(ContentWarden content) {
        Timber.i("Setting App Content from LoadingActivity");
        this.content = content;
    }

    public void setDetectedLocation(Location location) {
        MobileLocalNews.detectedLocation = location;
    }

    public void setArticleTemplate(ArticleTemplate articleTemplate) {
        MobileLocalNews.articleTemplate = articleTemplate;
    }

    public void setLoadingComplete() {
        MobileLocalNews.loadingComplete = true;
    }

    public void setWeatherModule(final WeatherModule weatherModule) {
        MobileLocalNews.weatherModule = checkNotNull(weatherModule,
                "Major issue, cannot set weather module to null!");
    }

    public void setPushModule(final PushModule pushModule) {
        MobileLocalNews.pushModule = checkNotNull(pushModule,
                "Major issue, cannot set push module to null!");
    }

    private void setApplicationProperties() {
        SharedPreferences settings = getSharedPreferences(this);
        // \W removes every character outside [A-Za-z0-9_], for example "SM-G950F" becomes
        // "SMG950F"; a null model becomes "UnknownModel".
        String modelId = firstNonNull(Build.MODEL, "UnknownModel").replaceAll("\\W", "");
        // Anything over 30 characters is cut to its first 30.
        if (modelId.length() > 30) {
            modelId = modelId.substring(0, 30);
        }
        try {
            // After the \W filter only ASCII letters, digits and underscores remain, so encoding
            // leaves the string unchanged.
            modelId = URLEncoder.encode(modelId, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Timber.d("Unable to encode device description: " + modelId + " - " + e.getMessage());
        }
        // With no saved id the fixed default id is used.
        appId = settings.getString(PREF_SAVED_APP_ID, "1316");
        osVersion = firstNonNull(Build.VERSION.RELEASE, "UnknownVersion");
        phoneModel = modelId;
        // Seeds detectedLocation with the last stored location, which may be null, until
        // setDetectedLocation replaces it.
        detectedLocation = ObservableLocationService.getLastLocation(this);
    }

    public void setAppSettings(SettingRetriever settings) {
        Optional<String> overrideRootMode =
                AdvancedSettingsFragment.getOverrideRootModeString(getSharedPreferences(this));
        Optional<String> defaultRootModeFromSettings = settings.getSettingForKey("OPEN_MENU");
        // The tester override wins when present; otherwise the OPEN_MENU setting is used, and the
        // result is null if neither exists.
        String rootModeStr = overrideRootMode.or(defaultRootModeFromSettings).orNull();
        RootMode rootMode;
        // Null, empty or "-1" selects the front page; any other value, for example "42", becomes
        // new CategoryRootMode("42").
        if (Strings.isNullOrEmpty(rootModeStr) || "-1".equals(rootModeStr)) {
            rootMode = FrontPageRootMode.getInstance();
        } else {
            rootMode = new CategoryRootMode(rootModeStr);
        }

        MobileLocalNews.settings = settings;
        MobileLocalNews.rootMode = rootMode;

        // Relies on httpClient having been built by startServices during onCreate.
        startExceptionLogging();
    }

    private void startJodaTime() {
        System.setProperty("org.joda.time.DateTimeZone.Provider",
                FastDateTimeZoneProvider.class.getCanonicalName());
        // Touch Joda once off the main thread so its time zone data is loaded early
        jodaInitSub = Observable.create(new Observable.OnSubscribe<LocalDateTime>() {
            @Override
            public void call(Subscriber<? super LocalDateTime> subscriber) {
                // Creating a LocalDateTime forces Joda to load the default zone through the
                // provider set above.
                LocalDateTime jodaPreloadTime = new LocalDateTime();
                subscriber.onNext(jodaPreloadTime);
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.computation()).ignoreElements().subscribe();
    }

    private void startExceptionLogging() {
        MLNSession.configureSentry(this, httpClient);
    }

    private void startServices() {
        // Threads are named mln-pool-0, mln-pool-1 and so on, and run at maximum priority.
        ThreadFactory threadFactory = new ThreadFactoryBuilder()
                .setNameFormat("mln-pool-%d")
                .setPriority(Thread.MAX_PRIORITY)
                .build();

        File imageCacheDir = CacheUtils.getCacheDir(this, "core-images");
        File networkCacheDir = CacheUtils.getCacheDir(this, "network");
        Cache cache = new Cache(networkCacheDir, CACHE_SIZE_5MB);

        Proxy proxy = getProxy();

        if (proxy != null) {
            Timber.d("Starting network services with proxy at address %s", proxy.address());
        } else {
            Timber.d("Starting network services");
        }

        // One client is shared by Picasso, the network client and exception logging, so they use
        // the same response cache and proxy.
        httpClient = new OkHttpClient.Builder()
                .cache(cache)
                .proxy(proxy)
                .build();

        Picasso.Builder picassoBuilder = new Picasso.Builder(this);
        picassoBuilder.downloader(new OkHttp3Downloader(httpClient));
        // RGB_565 takes 2 bytes per pixel instead of 4 and has no alpha channel, which halves
        // bitmap memory for images that need no transparency.
        picassoBuilder.defaultBitmapConfig(Bitmap.Config.RGB_565);
        if (BuildConfig.TOOLED_MODE) {
            picassoBuilder.loggingEnabled(true);
            picassoBuilder.indicatorsEnabled(true);
        }
        // Picasso accepts a singleton only once and only before its default instance is created,
        // so this has to run early in onCreate.
        Picasso.setSingletonInstance(picassoBuilder.build());

        StethoHelper stetho = new StethoHelper();
        stetho.initializeStetho(this);

        executorService = MoreExecutors.listeningDecorator(
                Executors.newCachedThreadPool(threadFactory));
        networkService = new OkHttpNetworkClient(httpClient);
        coreImageUtils = new CoreImageUtils(imageCacheDir);
    }

    /**
     * Builds the HTTP proxy configured in the tester preferences.
     *
     * @return the proxy, or null when no proxy is enabled
     */
    @Nullable
    public Proxy getProxy() {
        SharedPreferences settings = getSharedPreferences(this);
        // When the proxy is disabled, host and port are never read and null is returned.
        final boolean enableProxy = settings.getBoolean(
                getString(R.string.PREFS_TESTER_ENABLE_PROXY), false);

        Proxy proxy = null;
        if (enableProxy) {
            final String host = settings.getString(
                    getString(R.string.PREFS_TESTER_PROXY_HOST), null);
            final String port = settings.getString(
                    getString(R.string.PREFS_TESTER_PROXY_PORT), null);

            // When the proxy is enabled, a missing host or port throws a NullPointerException from
            // onCreate.
            checkNotNull(host, "Must specify the proxy host to enable the proxy");
            checkNotNull(port, "Must specify the proxy port to enable the proxy");

            // A non-numeric port throws NumberFormatException; a port of "8888", for example,
            // gives an HTTP proxy on port 8888 of the stored host.
            SocketAddress addr = new InetSocketAddress(host, Integer.parseInt(port));
            proxy = new Proxy(Proxy.Type.HTTP, addr);
        }

        return proxy;
    }

    private ContentWarden createWarden(OkNetwork network, String appId, boolean showHidden) {
        CategoryConverter categoryConverter = new CategoryConverter.Builder()
                .filterDead(!showHidden)
                .filterEmpty(true)
                .filterDeviceTypes("android")
                .filterUnknown(true)
                .build();
        ContentSource contentSource = new MlnContentSource(network, categoryConverter);
        ContentWarden warden = ContentWarden.createForApp(appId, contentSource);
        int catCount = Iterables.size(warden.getCategories());
        // Flattens each category into its subcategories and counts them; for example, two
        // categories with three and four subcategories log 2 and 7.
        int subCatCount = FluentIterable.from(warden.getCategories())
                .transformAndConcat(Categories.TO_SUBCATS)
                .size();
        Timber.i(String.format("**** ContentWarden created for AppId %s with %d categories and %d subcategories",
                appId, catCount, subCatCount));
        return warden;
    }

    private boolean shouldShowHiddenContent() {
        // The key is a constant of the tester settings screen, not a string resource like the
        // proxy keys; the default is false.
        return getSharedPreferences(this).getBoolean(
                AdvancedSettingsFragment.PREFS_TESTER_SHOW_HIDDEN_CONTENT, false);
    }
}
