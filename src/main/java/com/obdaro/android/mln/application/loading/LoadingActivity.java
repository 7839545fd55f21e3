/*
 * Runs the startup screen. It shows a cached splash or branding logo, then drives three stages of
 * RxJava loaders on the main thread: app settings first, then weather and push modules fed by a
 * shared location stream, then session, update check, article template, push registration, an
 * optional app-open ad and reveal. After that it launches the root or push activity stack and
 * finishes. Each loader emits LoadingResult objects whose applyResult calls back into this
 * activity's setters. A watchdog timer and errors from these stages lead to one error dialog
 * offering retry, sharing of a captured log, or exit. Subscriptions are created in onResume and
 * cancelled in onPause, so returning to the screen restarts loading from settings.
 */
package com.obdaro.android.mln.application.loading;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialog;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdaro.android.mln.BuildConfig;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.ads.AdNetworkFillOption;
import com.obdaro.android.mln.ads.adagogo.AdagogoAd;
import com.obdaro.android.mln.app.injection.PushModule;
import com.obdaro.android.mln.app.injection.WeatherModule;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.application.Persistence;
import com.obdaro.android.mln.application.location.ObservableLocationService;
import com.obdaro.android.mln.application.roots.RootMode;
import com.obdaro.android.ui.article.utils.ArticleTemplate;
import com.obdaro.android.mln.content.navigation.ResolvableMlnUri;
import com.obdaro.android.mln.images.CoreImageUtils;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.mln.session.events.Event;
import com.obdaro.android.mln.session.events.MLNEventFactory;
import com.obdaro.android.mln.tester.TesterLoginActivity;
import com.obdaro.android.tools.data.UpdateUtils;
import com.obdaro.mlndata.content.ContentRetriever;
import com.obdaro.mlndata.content.warden.ContentWarden;
import com.obdaro.mlndata.content.SettingRetriever;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.network.OkNetwork;
import com.obdaro.mlndata.content.util.RxDataUtils;
import com.obdaro.sentry.Sentry;
import com.obdaro.sentry.data.SentryEvent;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.subscriptions.CompositeSubscription;

import timber.log.Timber;

public class LoadingActivity extends AppCompatActivity {
	/**
	 * Seconds per watchdog step; the timer waits (appErrorCount + 2) * 60 seconds, so after one
	 * failure it is (1 + 2) * 60 = 180 s.
	 */
	private static final int TIMEOUT_FACTOR = 60; // IN SEC
	public static final String TAG = LoadingActivity.class.getSimpleName();
	/**
	 * Bundle keys for the pending ad and the last launched uri, written in onSaveInstanceState.
	 */
	private static final String SS_AD = TAG + ".APP_OPEN_AD";
	private static final String SS_LAST_OPEN_URI = TAG + ".LAST_OPEN_URI";
	/**
	 * Read only in onCreate under TEST_MODE; without it and without an open uri, the tester login
	 * screen is started instead.
	 */
	public static final String EXTRA_SELECTED_APP_ID = TAG + ".EXTRA_SELECTED_APP_ID";
	/**
	 * Holds a serialized ResolvableMlnUri; it is compared with lastOpenedUri so the same uri does
	 * not launch the app twice.
	 */
	public static final String EXTRA_MLN_OPEN_URI = TAG + ".MLN_OPEN_URI";
	public static final String EXTRA_MLN_PUSH_TITLE = TAG + ".MLN_PUSH_TITLE";
	/**
	 * Shared by all instances, by BlackBoxTree and by loader completion messages; each
	 * initialization attempt resets and restarts it.
	 */
	private static final Stopwatch loadingStopwatch = Stopwatch.createUnstarted();
	/**
	 * Deferred loaders only log their result; a static anonymous class holds no reference to an
	 * activity instance.
	 */
	private static final Action1<LoadingResult> DEFERRED_LOADER_ACTION = new Action1<LoadingResult>() {
		@Override
		public void call(LoadingResult loadingResult) {
			Timber.i("Deferred loading result > %s", loadingResult.getCompletionMessage(getElapsedMs()));
		}
	};
	/**
	 * A deferred loader failure is only logged and never shows the loading error dialog.
	 */
	private static final Action1<Throwable> DEFERRED_LOADER_ERROR = new Action1<Throwable>() {
		@Override
		public void call(Throwable throwable) {
			Timber.e(throwable, "Failed to complete deferred loaders");
		}
	};

	/**
	 * Built lazily by showLoadingError and reused until dismissErrorDialog drops it.
	 */
	private AppCompatDialog  mErrorDialog;
	private ImageView        mBrandingView;
	private ImageView        mSplashImageView;
	private View             mLoadingLayout;
	private TextView         mLoadingStatusText;
	private View             mLoadingProgressBar;
	private View             mLogoLayout;
	/**
	 * Failed attempts for this instance; it lengthens each later watchdog and is reset only in
	 * onCreate.
	 */
	private int              appErrorCount;
	/**
	 * Planted in onCreate and uprooted in onDestroy; stays null when onCreate finished early.
	 */
	private BlackBoxTree blackBoxTree;
	/**
	 * Kept across recreation and passed to the launched stack; launchApp resets it to absent.
	 */
	private Optional<AdagogoAd> oAppOpenAd = Optional.absent();
	/**
	 * True while the update dialog awaits an answer; fadeLoadingViews does not launch while it is
	 * set.
	 */
	private boolean waitForAppUpdateRequest = false;
	/**
	 * Shared location stream; its own subscriber sets this to null once a location arrives, which
	 * tells startConfigLoaders to use the cached detected location.
	 */
	private Observable<Location> locationObservable = null;
	/**
	 * The uri last handed to launchApp, saved in state so a recreated activity does not relaunch
	 * it.
	 */
	private ResolvableMlnUri lastOpenedUri;
	private ContentWarden warden = null;
	/**
	 * Image loading subscriptions, created in onResume and unsubscribed and nulled in onPause.
	 */
	private CompositeSubscription initializationSubscriptions = null;
	/**
	 * Subscriptions of the current loading chain; cleared on pause, on error and at each restart.
	 */
	private CompositeSubscription loadingSubscriptions = null;
	/**
	 * Toggled by a long press on the debug frame; it keeps its value across dialogs of this
	 * instance.
	 */
	private boolean showingDebugErrorText = false;
	private Subscription watchdogSubscription;

	public LoadingActivity() {
		mErrorDialog = null;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable(SS_AD, oAppOpenAd);
		outState.putSerializable(SS_LAST_OPEN_URI, lastOpenedUri);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			//noinspection unchecked
			oAppOpenAd = (Optional<AdagogoAd>) savedInstanceState.getSerializable(SS_AD);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appErrorCount = 0;
		ResolvableMlnUri openUri = null;
		String selectedAppId = null;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			openUri = (ResolvableMlnUri) extras.getSerializable(EXTRA_MLN_OPEN_URI);
			selectedAppId = extras.getString(EXTRA_SELECTED_APP_ID);
		}

		if (savedInstanceState != null) {
			lastOpenedUri = (ResolvableMlnUri) savedInstanceState.getSerializable(SS_LAST_OPEN_URI);
		}

		// Objects.equal treats two nulls as equal, so with no uri and no saved uri openUri simply
		// stays null.
		if (Objects.equal(lastOpenedUri, openUri)) {
			// we have already launched this app for this uri
			openUri = null;
		}

		// need to handle the case of an app open due to user action/intent/push/ect.
		if (MobileLocalNews.isLoadingComplete() &&
				!MLNSession.getExistingInstance(this).isExpired()) {
			// if this activity is being shown on top of an existing stack it means we don't need to process the loading process
			if (openUri != null) {
				launchApp();
			} else if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
				finish();
			}
		}

		// Test builds pick the app id from the extras or a fixed id for uri opens; with neither,
		// the tester login screen replaces this one.
		if (!isFinishing() && BuildConfig.TEST_MODE) {
			if (openUri != null) {
				selectedAppId = "1316";
			}

			if (selectedAppId != null) {
				MobileLocalNews.getInstance(this).setAppId(selectedAppId);
			} else {
				Intent intent = new Intent(this, TesterLoginActivity.class);
				startActivity(intent);
				finish();
			}

			// setWebContentsDebuggingEnabled exists only from KitKat on.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				WebView.setWebContentsDebuggingEnabled(true);
			}
		}
		// isFinishing is true after any finish() above, and then no loading UI is built.
		if (isFinishing()) {
			// if we determined that we should be finished due to settings please don't setup any UI
			finish();
		} else {
			// Planted before loading starts so every INFO or higher Timber line of the attempt is
			// captured for the error dialog.
			blackBoxTree = new BlackBoxTree();
			Timber.plant(blackBoxTree);
			// set up the loading UI; the cached logo images are loaded on resume
			setContentView(R.layout.loading_page);
			mSplashImageView = findViewById(R.id.splashLogo);
			mLoadingLayout = findViewById(R.id.loadingLayout);
			mLoadingProgressBar = findViewById(R.id.loadingProgressBar);
			mLogoLayout = findViewById(R.id.logoLayout);
			mLoadingStatusText = findViewById(R.id.loadingStatusText);
			mBrandingView = findViewById(R.id.brandingLogo);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		dismissErrorDialog();
	}

	@Override
	protected void onResume() {
		super.onResume();
		initializationSubscriptions = new CompositeSubscription();
		final CoreImageUtils coreImageUtils = MobileLocalNews.getCoreImageUtils();

		// Check for a cached splash logo so that we know which images to load and in which fashion
		boolean hasSplashCache = coreImageUtils.hasCachedSplash();
		// show the correct mode of entry for this user experience
		setImageMode(hasSplashCache, coreImageUtils);
		// request the correct icon based on the current mode of display
		Subscription imageLoadingSub = hasSplashCache
				? coreImageUtils.getSplashLogoFromCache()
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Action1<Optional<Bitmap>>() {
					@Override
					public void call(Optional<Bitmap> bm) {
						setSplashImage(bm);
					}
				})
				: coreImageUtils.getTabletLogoFromCache()
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Action1<Optional<Bitmap>>() {
					@Override
					public void call(Optional<Bitmap> weatherBrand) {
						setTabletImage(weatherBrand);
					}
				});
		initializationSubscriptions.add(imageLoadingSub);
		startAppInitialization();
	}

	@Override
	protected void onPause() {
		// Cancels image loading, the loader chain and the watchdog, so results that arrive after
		// this are dropped; the deferred image update lives on in MobileLocalNews background
		// subscriptions.
		super.onPause();
		initializationSubscriptions.unsubscribe();
		initializationSubscriptions = null;
		if(loadingSubscriptions != null){
			loadingSubscriptions.clear();
			loadingSubscriptions = null;
		}
		if(watchdogSubscription != null){
			watchdogSubscription.unsubscribe();
			watchdogSubscription = null;
		}
	}

	@Override
	protected void onDestroy() {
		// Removes the tree from Timber's global list so logging after this activity ends no longer
		// fills it.
		super.onDestroy();
		if(blackBoxTree != null){
			Timber.uproot(blackBoxTree);
			blackBoxTree = null;
		}
	}

	/**
	 * isTablet receives hasCachedSplash from onResume. Splash mode shows only the splash view; the
	 * other mode shows the progress bar, status text and logo layout, sets the first status text
	 * and starts the spinner animation.
	 */
	private void setImageMode(boolean isTablet, CoreImageUtils coreImageUtils) {
		int splashViewVisibility = isTablet ? View.VISIBLE : View.GONE;
		int progressBarViewVisibility = isTablet ? View.GONE : View.VISIBLE;
		mSplashImageView.setVisibility(splashViewVisibility);
		mLoadingProgressBar.setVisibility(progressBarViewVisibility);
		mLoadingStatusText.setVisibility(progressBarViewVisibility);
		mLogoLayout.setVisibility(progressBarViewVisibility);
		Subscription loadingSub;
		if (isTablet) {
			loadingSub = coreImageUtils
					.getSplashLogoFromCache()
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(new Action1<Optional<Bitmap>>() {
						@Override
						public void call(Optional<Bitmap> bm) {
							setSplashImage(bm);
						}
					});
		} else {
			setLoadingText(R.string.front_page_loading);
			Animation animation = AnimationUtils.loadAnimation(this, R.anim.loading_spinner_slideout);
			mLoadingLayout.startAnimation(animation);
			loadingSub = coreImageUtils.getTabletLogoFromCache()
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(new Action1<Optional<Bitmap>>() {
						@Override
						public void call(Optional<Bitmap> weatherBrand) {
							setTabletImage(weatherBrand);
						}
					});
		}
		initializationSubscriptions.add(loadingSub);
	}

	/**
	 * Returns -1 whenever the stopwatch is not running, for example before the first attempt or
	 * after stopLoadingStopwatch.
	 */
	public static long getElapsedMs() {
		long elapsed = -1;
		Stopwatch stopwatch = loadingStopwatch;
		if (stopwatch != null && stopwatch.isRunning()) {
			elapsed = stopwatch.elapsed(TimeUnit.MILLISECONDS);
		}
		return elapsed;
	}

	/**
	 * reset stops and zeroes the stopwatch, so getElapsedMs returns -1 until the next
	 * initialization starts it again.
	 */
	public static void stopLoadingStopwatch() {
		loadingStopwatch.reset();
	}

	/**
	 * Clearing the old animation first lets the splash_in animation restart; an absent bitmap
	 * hides the view, which later makes fadeLoadingViews fade the logo layout instead.
	 */
	private void setSplashImage(Optional<Bitmap> bm) {
		mSplashImageView.clearAnimation();
		if (!bm.isPresent()) {
			mSplashImageView.setVisibility(View.GONE);
			mSplashImageView.setImageDrawable(null);
		} else {
			mSplashImageView.setVisibility(View.VISIBLE);
			mSplashImageView.setImageBitmap(bm.get());
			Animation animation = AnimationUtils.loadAnimation(this, R.anim.splash_in);
			mSplashImageView.startAnimation(animation);
		}
	}

	/**
	 * An absent bitmap leaves whatever the branding view already shows.
	 */
	private void setTabletImage(Optional<Bitmap> bitmap) {
		if (bitmap.isPresent()) {
			mBrandingView.setImageBitmap(bitmap.get());
		}
	}

	/**
	 * Logged at INFO, so each step also lands in the black box trace.
	 */
	private void setLoadingText(@StringRes int messageResId) {
		mLoadingStatusText.setText(messageResId);
		Timber.i("Completed step " + getString(messageResId));
	}

	/**
	 * First stage, run from onResume and from the retry button. It cancels any earlier chain and
	 * watchdog before starting a new one, so two attempts never run at once.
	 */
	private void startAppInitialization() {
		if (loadingSubscriptions != null){
			loadingSubscriptions.clear();
		}
		if(watchdogSubscription != null){
			watchdogSubscription.unsubscribe();
		}
		// setup a watchdog timer just in case we spend too long trying to load the app
		// The watchdog allows two minutes, and one more after each failure.
		watchdogSubscription = Observable.timer((appErrorCount + 2) * TIMEOUT_FACTOR, TimeUnit.SECONDS)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Action1<Long>() {
					@Override
					public void call(Long aLong) {
						showLoadingError("Loading timeout", new TimeoutException("Failed to load app in a timely manner"));
					}
				});

		// Clearing the trace and restarting the stopwatch make the dialog log and its timestamps
		// cover only this attempt.
		blackBoxTree.clear();
		loadingStopwatch.reset().start();
		Timber.i("[t+%5d ms] %s", 0, "Starting app initialization");
		loadingSubscriptions = new CompositeSubscription();
		final MobileLocalNews mobileLocalNews = MobileLocalNews.getInstance(this);
		// Every emitted warden is applied, but module loaders start only in onCompleted, after the
		// settings stream has finished.
		Subscription latestSettings = mobileLocalNews.updateAppSettings()
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Subscriber<ContentWarden>() {
					@Override
					public void onCompleted() {
						setLoadingText(R.string.settings_loaded);
						startAppModuleLoaders();
					}

					@Override
					public void onError(Throwable throwable) {
						showLoadingError("startAppInitialization", throwable);
					}

					@Override
					public void onNext(ContentWarden contentWarden) {
						// apply and record the latest settings
						mobileLocalNews.setAppSettings(contentWarden);
						mobileLocalNews.setAppContent(contentWarden);
						warden = contentWarden;
					}
				});
		loadingSubscriptions.add(latestSettings);
	}

	/**
	 * Second stage: the weather and push module loaders run in parallel, and startConfigLoaders
	 * runs only after both complete.
	 */
	private void startAppModuleLoaders() {
		final SharedPreferences prefs = MobileLocalNews.getSharedPreferences(this);
		final ContentRetriever warden = MobileLocalNews.getContentRetriever();
		final SettingRetriever settings = MobileLocalNews.getSettingRetriever();
		final MobileLocalNews mln = MobileLocalNews.getInstance(this);
		ImmutableList.Builder<Observable<LoadingResult>> builder = new ImmutableList.Builder<Observable<LoadingResult>>();

		ObservableLocationService locationService = new ObservableLocationService(this);
		// Waits 5 seconds for a location; on failure it builds a default from the settings or
		// BuildConfig. share() lets the weather loader and the subscriber below reuse one request
		// instead of each starting its own.
		locationObservable =
				locationService.getLocation(5, TimeUnit.SECONDS)
						.observeOn(AndroidSchedulers.mainThread())
						.onErrorReturn(new Func1<Throwable, Location>() {
							@Override
							public Location call(Throwable throwable) {
								Timber.i("Did not receive detected location, using default.");
								Optional<Double> lat = settings.getSettingForKey("DEFAULT_LATITUDE", RxDataUtils.STRING_AS_DOUBLE);
								Optional<Double> lng = settings.getSettingForKey("DEFAULT_LONGITUDE", RxDataUtils.STRING_AS_DOUBLE);
								return createDefaultLocation(lat, lng, "MLN-SETTINGS");
							}
						})
						.share();
		// get a loader for weather
		Observable<LoadingResult> wxModuleObservable = WeatherModuleLoader.create(this, prefs, settings, locationObservable);
		builder.add(wxModuleObservable);
		// get a loader for push
		Observable<LoadingResult> pushModuleObservable = PushModuleLoader.create(this, warden, settings);
		builder.add(pushModuleObservable);

		Timber.i("Starting app module loaders");
		// Stores the location for the rest of the app; clearing the field tells startConfigLoaders
		// whether the stream is still pending.
		Subscription locationSub = locationObservable
				.subscribe(new Action1<Location>() {
					@Override
					public void call(Location location) {
						Timber.i("Received Location and setting on MobileLocalNews (elapsed is "
								+ getElapsedMs() + ")");
						mln.setDetectedLocation(location);
						locationObservable = null;
					}
				});
		loadingSubscriptions.add(locationSub);
		// merge completes only after every loader completes, and the first error ends the whole
		// stream in onError.
		Subscription appModuleLoaderSub = Observable.merge(builder.build())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Subscriber<LoadingResult>() {
					@Override
					public void onCompleted() {
						Timber.i("Finished app module loaders");
						startConfigLoaders();
					}

					@Override
					public void onError(Throwable throwable) {
						// If even the error dialog fails, the activity finishes instead of staying
						// on the loading screen.
						try {
							showLoadingError("AppModuleLoaders", throwable);
						} catch (Throwable t) {
							Timber.e(t, "FAiled to show loading error due");
							finish();
						}
					}

					@Override
					public void onNext(LoadingResult loadingResult) {
						// Each result is applied to this activity before it is logged.
						loadingResult.applyResult(LoadingActivity.this);
						logLoadingResult(loadingResult);
					}
				});
		loadingSubscriptions.add(appModuleLoaderSub);
	}

	/**
	 * Each coordinate falls back on its own, so a setting with only a latitude gives that latitude
	 * with the BuildConfig longitude. The other fields are zero and the time is now; the provider
	 * name is the given string.
	 */
	private Location createDefaultLocation(Optional<Double> latV, Optional<Double> longV, String remoteSettings) {
		Location loc = new Location(remoteSettings);
		loc.setLatitude(latV.or(BuildConfig.DEFAULT_LATITUDE));
		loc.setLongitude(longV.or(BuildConfig.DEFAULT_LONGITUDE));
		loc.setAltitude(0);
		loc.setAccuracy(0);
		loc.setBearing(0);
		loc.setSpeed(0);
		loc.setTime(System.currentTimeMillis());
		return loc;
	}

	/**
	 * Third stage. The core image update is kept in MobileLocalNews background subscriptions
	 * rather than loadingSubscriptions, so it neither blocks the launch nor stops on pause.
	 */
	private void startConfigLoaders() {
		final OkNetwork networkService = MobileLocalNews.getNetworkService();
		final SharedPreferences prefs = MobileLocalNews.getSharedPreferences(this);
		final SettingRetriever settings = MobileLocalNews.getSettingRetriever();

		// deferred config loaders
		Subscription sub = CoreImageUpdateLoader.create(MobileLocalNews.getCoreImageUtils(), settings, networkService)
				.subscribe(DEFERRED_LOADER_ACTION, DEFERRED_LOADER_ERROR);
		MobileLocalNews.addBackgroundSub(sub);

		// hot immediate loaders
		ImmutableList.Builder<Observable<LoadingResult>> builder = new ImmutableList.Builder<Observable<LoadingResult>>();

		// Start the user session
		builder.add(StartSessionLoader.create(this));

		// Check for an updated version of the app
		builder.add(AppUpdateCheckLoader.create(this));

		// Refresh article template before it's used
		builder.add(ArticleTemplateLoader.loadArticle(networkService, settings));

		// Register the device for push notifications
		builder.add(PushRegistoryLoader.create(this, prefs, settings));
		// Request an app open ad if any exist and then applies the ad object if one was returned
		Observable<Location> adLocation = locationObservable;
		// A null field means the location subscriber already ran, so the ad request uses the
		// cached detected location instead of waiting on the stream.
		if(adLocation == null){
			Timber.d("Location update completed before ad request, using cached location");
			adLocation = Observable.just(MobileLocalNews.getDetectedLocation());
		}
		AdNetworkFillOption fillOption = AdNetworkFillOption.getFillOption(prefs, settings);
		if(fillOption.enableAppOpenAds()){
			builder.add(AppOpenAdRequestLoader.create(this, adLocation));
		}
		builder.add(RevealLoader.create(this, settings));

		Timber.i("Starting application loaders");
		// When every immediate loader completes, loading is marked complete; any error opens the
		// error dialog.
		final Subscription subscription = Observable.merge(builder.build())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Subscriber<LoadingResult>() {
					@Override
					public void onCompleted() {
						setLoadingActivityComplete();
					}

					@Override
					public void onError(Throwable throwable) {
						showLoadingError("ConfigLoaders", throwable);
					}

					@Override
					public void onNext(LoadingResult loadingResult) {
						loadingResult.applyResult(LoadingActivity.this);
						logLoadingResult(loadingResult);
					}
				});
		loadingSubscriptions.add(subscription);
	}

	/**
	 * Each line gets the elapsed ms padded to five places, e.g. "[t+  842 ms] ...".
	 */
	private void logLoadingResult(LoadingResult loadingResult) {
		String logMessage = loadingResult.getCompletionMessage(getElapsedMs());
		Long elapsedTime = getElapsedMs();
		Timber.i("[t+%5d ms] %s", elapsedTime, logMessage);
	}

	/**
	 * The watchdog is cancelled first so it cannot fire after success; setLoadingComplete is the
	 * flag onCreate checks on later opens.
	 */
	private void setLoadingActivityComplete() {
		// Let the user know we're done.
		watchdogSubscription.unsubscribe();
		watchdogSubscription = null;
		MobileLocalNews.getInstance(this).setLoadingComplete();
		fadeLoadingViews();
	}

	/**
	 * A shown splash uses splash_out, otherwise the logo layout fades out. The launch follows
	 * after 750 ms, and pausing in that window cancels it.
	 */
	private void fadeLoadingViews() {
		// While the update dialog is pending, the launch waits. The Ignore button clears the flag
		// and calls this method again once loading has completed.
		if(waitForAppUpdateRequest) {
			Timber.d("Attempt to start app launch delayed because we are waiting for user to respond to app update");
		} else {
			Animation a;
			if (mSplashImageView.getVisibility() == View.VISIBLE) {
				a = AnimationUtils.loadAnimation(this, R.anim.splash_out);
				mSplashImageView.startAnimation(a);
			} else {
				// fillAfter keeps the logo layout at zero alpha after the 500 ms fade, until the
				// activity finishes.
				a = new AlphaAnimation(1, 0);
				a.setDuration(500);
				a.setFillEnabled(true);
				a.setFillAfter(true);
				mLogoLayout.startAnimation(a);
			}

			Timber.i("[t+%5d ms] %s", getElapsedMs(), "App load Complete, starting fade animation");
			Subscription subscription = Observable.timer(750L, TimeUnit.MILLISECONDS)
					.observeOn(AndroidSchedulers.mainThread())
					.single()
					.subscribe(new Action1<Long>() {
						@Override
						public void call(Long aLong) {
							launchApp();
						}
					});
			// Kept with the loader chain so onPause, an error or a restart cancels the pending
			// launch.
			loadingSubscriptions.add(subscription);
		}

	}

	/**
	 * Counts the open, picks the push stack or the root stack, records the matching open event,
	 * then finishes this activity.
	 */
	private void launchApp() {
		SharedPreferences prefs = MobileLocalNews.getSharedPreferences(this);
		Persistence.incrementAppOpenCount(prefs);
		MLNSession session = MLNSession.getExistingInstance(this);
		MLNEventFactory eventFactory = session.getEventFactory();
		Event openEvent;
		ContentRetriever content = MobileLocalNews.getContentRetriever();
		// Throws NullPointerException with this message when no content retriever is set.
		Preconditions.checkNotNull(content, "Unable to launch app without the content warden");
		RootMode launchMode = MobileLocalNews.getRootMode();

		// determine if we have a push URI or a normal open
		ResolvableMlnUri push = (ResolvableMlnUri) getIntent().getSerializableExtra(EXTRA_MLN_OPEN_URI);
		if (Objects.equal(push, lastOpenedUri)) {
			// we have already launched this app for this push uri
			push = null;
		} else {
			lastOpenedUri = push;
		}

		Timber.d("launching app with uri " + push);
		if (push != null) {
			// this is a push we will launch the push stack and return
			launchMode.launchPushActivityStack(this, push, oAppOpenAd);
			String title = getIntent().getStringExtra(EXTRA_MLN_PUSH_TITLE);
			openEvent = eventFactory.createPushAppOpenEvent(title);
		} else {
			// this is a normal launch attempt, build the root backstack
			push = launchMode.launchRootActivityStack(this, oAppOpenAd);
			if (!push.hasCategory()) {
				openEvent = eventFactory.createFrontPageOpenEvent();
			} else {
				Iterable<Category> filter = Iterables.filter(content.getCategories(), RxDataUtils.filterAsPredicate(push.getCategoryFilter()));
				// Uses the first category matching the uri filter, then the first category of the
				// content; with no categories it is null and a placeholder name is used.
				Category category = Iterables.getFirst(filter, Iterables.getFirst(content.getCategories(), null));
				String catName = category != null ? category.getName() : "Invalid Category, not categories found";
				Timber.e("Unable to find category in the open uri or in the content of the app");
				openEvent = eventFactory.createCatRootAppOpenEvent(catName);
			}
		}
		session.recordEvent(openEvent);

		// clear our current members that are used for initialization
		oAppOpenAd = Optional.absent();
		finish();
	}

	/**
	 * Cancels the chain and watchdog and counts the failure, which lengthens the next watchdog. It
	 * then fills the dialog with the message, the trace of this attempt and the stack trace, and
	 * reports the failure if Sentry is configured.
	 */
	private void showLoadingError(String action, Throwable throwable) {
		if(loadingSubscriptions != null){
			loadingSubscriptions.clear();
			loadingSubscriptions = null;
		}
		if(watchdogSubscription != null){
			watchdogSubscription.unsubscribe();
		}
		appErrorCount++;
		// The same dialog is reused for repeated errors until retry or onStart drops it.
		if (mErrorDialog == null) {
			mErrorDialog = createErrorDialog();
		}

		TextView debugText = mErrorDialog.findViewById(R.id.debug_text);
		String message = throwable.getMessage();
		// Falls back to toString so the header always names the throwable when it has no message.
		if (Strings.isNullOrEmpty(message)) {
			message = throwable.toString();
		}
		String header = String.format("Action %s failed with message: %s\n\n", action, message);
		StringBuilder builder = new StringBuilder(header);
		builder.append("Log: \n");
		// Copied before the Timber.e below, so the dialog shows the steps leading up to the
		// failure but not this error line.
		ImmutableList<String> trace = ImmutableList.copyOf(blackBoxTree.getTrace());
		for (String msg : trace) {
			builder.append(msg).append("\n");
		}
		builder.append("\n\nException:  \n")
			.append(Throwables.getStackTraceAsString(throwable));

		debugText.setText(builder.toString());
		setDebugTextState();
		if(!isFinishing()) {
			mErrorDialog.show();
		}
		Timber.e(throwable, String.format("%s failed with the exception", action));
		// notify sentry if there is a proper configuration
		if(Sentry.isConfigured()){
			SentryEvent event = Sentry.createEvent(throwable, SentryEvent.Level.ERROR,
				String.format("LoadAppFailed (%s) %s", action, message));
			event.addExtra("loading-log-trace", trace);
			// A failed save is only logged, so reporting never interrupts the dialog.
			try {
				Sentry.saveEvent(event);
			} catch (IOException e) {
				Timber.e(e, "Failed to save sentry event for failed loading");
			}
		}
	}

	/**
	 * Retry restarts initialization and drops the dialog; cancelling finishes the activity. Send
	 * shares the debug text as plain text, and a long press on the debug frame toggles its
	 * visibility.
	 */
	private AppCompatDialog createErrorDialog() {
		AppCompatDialog dialog = new AppCompatDialog(this, R.style.Theme_MLNStyle_NoActionBar_AppCompat);

		dialog.setContentView(R.layout.loading_failed_dialog);
		dialog.setTitle(R.string.no_network_title);
		dialog.setCancelable(true);

		android.view.View btn = dialog.findViewById(R.id.retry_button);

		btn.setOnClickListener(new android.view.View.OnClickListener() {
			@Override public void onClick(android.view.View v) {
				startAppInitialization();
				dismissErrorDialog();
			}
		});

		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override public void onCancel(DialogInterface dialog) {
				finish();
			}
		});

		final TextView debugText = dialog.findViewById(R.id.debug_text);
		btn = dialog.findViewById(R.id.send_error_button);
		btn.setOnClickListener(new android.view.View.OnClickListener() {
			@Override public void onClick(android.view.View v) {
				String errorText = (String) debugText.getText();
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				String subject = "Failed to start app Example Daily";
				intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
				intent.putExtra(android.content.Intent.EXTRA_TEXT, errorText);
				startActivity(intent);
			}
		});

		// The long-press toggle is stored in showingDebugErrorText, so a newly built dialog opens
		// in the same state.
		btn = dialog.findViewById(R.id.debug_frame);
		btn.setOnLongClickListener(new android.view.View.OnLongClickListener() {
			@Override public boolean onLongClick(android.view.View v) {
				v.performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS);
				showingDebugErrorText = !showingDebugErrorText;
				setDebugTextState();
				return true;
			}
		});
		return dialog;
	}

	/**
	 * Dims the wifi icon while the debug log is shown and restores full opacity when it is hidden.
	 */
	private void setDebugTextState() {
		View wifi = mErrorDialog.findViewById(R.id.wifi_icon);
		View debugText = mErrorDialog.findViewById(R.id.debug_text_scroller);
		if (showingDebugErrorText) {
			wifi.setAlpha(0.3f);
			debugText.setVisibility(View.VISIBLE);
		} else {
			wifi.setAlpha(1f);
			debugText.setVisibility(View.GONE);
		}
	}

	/**
	 * Setting the field to null makes the next error build a new dialog with fresh listeners.
	 */
	private void dismissErrorDialog() {
		if (mErrorDialog != null) {
			mErrorDialog.dismiss();
			mErrorDialog = null;
		}
	}

	/**
	 * Use this to provide an ad that can be shown on launch
	 * @param oAppOpenAd optional app open ad
	 */
	protected void setAppOpenAd(@Nullable AdagogoAd oAppOpenAd) {
		this.oAppOpenAd = Optional.fromNullable(oAppOpenAd);
	}

	/**
	 * The wait flag is set before the dialog appears so that a loading completion meanwhile holds
	 * the launch. The dialog cannot be cancelled, so one button must be chosen; Update opens the
	 * version url and finishes without launching.
	 */
	protected void requestAppUpdate(final UpdateUtils.UpdateVersionInfo versionInfo) {
		waitForAppUpdateRequest = true;
		final AlertDialog alert = new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.update_avaialble)
			.setCancelable(false)
			.setMessage(getString(R.string.update_message))
			.setPositiveButton(getString(R.string.update), new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(versionInfo.url));
					startActivity(intent);
					finish();
				}
			})
			.setNegativeButton(getString(R.string.ignore), new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) {
					// Ignore lets the held-back launch go on once loading has completed.
					waitForAppUpdateRequest = false;
					if (MobileLocalNews.isLoadingComplete()) {
						fadeLoadingViews();
					}
				}
			})
			.create();
		if(!isFinishing()) {
			alert.show();
		}
	}

	/**
	 * Stores the template on MobileLocalNews for later use.
	 */
	protected void primeArticleTemplate(ArticleTemplate template) {
		MobileLocalNews mobileLocalNews = MobileLocalNews.getInstance(this);
		mobileLocalNews.setArticleTemplate(template);
	}

	/**
	 * Stores the loaded weather module on MobileLocalNews for the rest of the app.
	 */
	public void applyWeatherModule(WeatherModule module){
		MobileLocalNews mobileLocalNews = MobileLocalNews.getInstance(this);
		mobileLocalNews.setWeatherModule(module);
	}

	/**
	 * Stores the loaded push module on MobileLocalNews for the rest of the app.
	 */
	public void applyPushModule(PushModule module) {
		MobileLocalNews mobileLocalNews = MobileLocalNews.getInstance(this);
		mobileLocalNews.setPushModule(module);
	}

	/**
	 * In-memory Timber tree that keeps INFO and higher lines stamped with the loading time. A
	 * stack trace is stored as a separator entry followed by the full trace text.
	 */
	private static class BlackBoxTree extends Timber.Tree {
		/**
		 * Pads elapsed ms to six places, so a line reads "[  1234] Starting app module loaders"
		 * and "[    -1]" before timing starts.
		 */
		private static final String MSG_FORMAT = "[%6d] %s";
		private List<String> trace = new ArrayList<>();

		public void clear() {
			trace.clear();
		}

		/**
		 * Returns a copy, so later logging cannot change a trace being iterated by the caller.
		 */
		public Iterable<String> getTrace() {
			return ImmutableList.copyOf(trace);
		}

		@Override
		protected void log(int priority, String tag, String message, Throwable t) {
			// just keep info and high level messages in here
			if (priority >= android.util.Log.INFO) {
				trace.add(String.format(MSG_FORMAT, LoadingActivity.getElapsedMs(), message));
				if (t != null) {
					StringWriter writer = new StringWriter();
					t.printStackTrace(new PrintWriter(writer));
					trace.add("--------------- Exception --------------");
					trace.add(writer.toString());
				}
			}
		}
	}
}
