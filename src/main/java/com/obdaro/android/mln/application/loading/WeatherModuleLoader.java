/*
 * Builds the weather module during app loading and turns it into loading results for the splash
 * activity. Nothing runs until subscription, because create wraps the loader in Observable.defer.
 * call then reads and checks several settings, pairs the default weather channel with a one-shot
 * geo lookup of the detected location, and builds an ApplicationWeatherState and then a
 * WeatherModule from them. Each module yields one LoadingResult, followed by the radar provider's
 * results. That result's applier makes the saved channel agree with the push module's weather
 * manager before the activity receives the module.
 */
package com.obdaro.android.mln.application.loading;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import androidx.annotation.Nullable;

import com.obdaro.android.data.weather.CurrentWeatherState;
import com.obdaro.android.di.WeatherModule;
import com.obdaro.android.domain.loading.LoadingResult;
import com.obdaro.android.mln.app.data.ApplicationWeatherState;
import com.obdaro.android.mln.weather.radar.RadarProvider;
import com.obdaro.android.ui.application.AppStateManager;
import com.obdaro.android.ui.application.ModuleManager;
import com.obdaro.android.ui.splash.view.AppLoadingActivity;
import com.obdaro.android.ui.utils.ElapsedTime;
import com.obdaro.mlndata.content.ContentRetriever;
import com.obdaro.mlndata.content.SettingRetriever;
import com.obdaro.mlndata.channels.ChannelManager;
import com.obdaro.mlndata.channels.data.ChannelConfigData;
import com.obdaro.mlndata.channels.weather.WeatherChannelDiscovery;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.SubcategoryType;
import com.obdaro.mlndata.content.util.Categories;
import com.obdaro.mlndata.content.util.Subcategories;
import com.obdaro.mlndata.network.OkNetwork;
import com.obdaro.mlndata.network.util.OkUtil;
import com.obdaro.mlndata.content.util.RxDataUtils;
import com.obdaro.mlndata.weather.data.v1.WeatherServiceConfig;
import com.obdaro.mlndata.weather.service.WeatherService;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;

import java.lang.ref.WeakReference;
import java.util.Map;

import rx.Observable;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.functions.Func2;

import timber.log.Timber;

/**
 * Implements Func0 so the instance itself can be the factory given to Observable.defer; call runs
 * once per subscription.
 */
public class WeatherModuleLoader implements Func0<Observable<LoadingResult>> {
	public static final String TAG = WeatherModuleLoader.class.getSimpleName();
	/**
	 * call fails with a NullPointerException if this reference has been cleared by the time of
	 * subscription.
	 */
	private final WeakReference<Context> wAppContext;
	private final SharedPreferences prefs;
	private final SettingRetriever settings;
	/**
	 * Only the first location this source emits is used.
	 */
	private final Observable<Location> locationDetectionObservable;

	private WeatherModuleLoader(
			Context context,
			SharedPreferences prefs,
			SettingRetriever settings,
			Observable<Location> detectedLocation
	) {
		this.wAppContext = new WeakReference<>(context);
		this.prefs = prefs;
		this.settings = settings;
		this.locationDetectionObservable = detectedLocation;
	}

	public static Observable<LoadingResult> create(
			Context context,
			SharedPreferences prefs,
			SettingRetriever settings,
			Observable<Location> detectedLocation
	) {
		// Stores the application context, not the passed context. Any exception thrown inside call
		// reaches the subscriber as onError, because defer calls the factory when subscribed.
		return Observable.defer(new WeatherModuleLoader(context.getApplicationContext(), prefs, settings, detectedLocation));
	}

	@Override
	public Observable<LoadingResult> call() {
		// Passed into every LoadingResult so elapsed load time can be measured from this point.
		final long startMs = ElapsedTime.getTime();
		Timber.d("Starting weather module load at " + startMs);
		final Context appContext = Preconditions.checkNotNull(wAppContext.get(), "Unable to create wx with a null app context");
		final OkNetwork network = AppStateManager.INSTANCE.getNetworkService();
		// The setting must parse into a WeatherServiceConfig, or the state check below throws
		// IllegalStateException.
		final Optional<WeatherServiceConfig> wxConfig = settings.getSettingForKey("WEATHER_CONFIG_OBJECT", OkUtil.mapJsonFromString(WeatherServiceConfig.class));
		Preconditions.checkState(wxConfig.isPresent(), "Cannot proceed to start app with invalid weather configuration object");
		// Null when CHANNEL_CONFIG is absent or has no "wx" entry; either case fails the next
		// check.
		final ChannelConfigData channelConfig = getChannelConfigData();
		Preconditions.checkState(channelConfig != null, "Cannot proceed to start app with invalid channel configuration object");
		final WeatherChannelDiscovery discovery = new WeatherChannelDiscovery(network, channelConfig.getDiscoverHost(), channelConfig.getIdLookupHost());
		// A missing isPushEnabled counts as weather push off.
		final boolean weatherPushEnabled = Boolean.TRUE.equals(channelConfig.isPushEnabled());

		final Observable<WeatherContentChannel> defaultWxChannelObservable = getDefaultWeatherContentChannel(discovery);
		final Optional<String> wxUrl = settings.getSettingForKey("ADVANCED_WEATHER_SERVICE");
		Preconditions.checkState(wxUrl.isPresent(), "Cannot proceed to start app with invalid advanced wx configuration object");
		ContentRetriever retriever = AppStateManager.INSTANCE.getAppData().getContent();
		Optional<Boolean> widgetHidden = settings.getSettingForKey("HIDE_WEATHER_WIDGET", RxDataUtils.STRING_AS_BOOLEAN);
		final boolean hasWeatherContent;

		// The subcategory scan runs only when neither shortcut applies. Push off with
		// HIDE_WEATHER_WIDGET "false" gives true without a scan. Push off with the setting absent
		// or "true" scans the categories for a RADAR or WEATHER subcategory.
		if (weatherPushEnabled || (widgetHidden.isPresent() && !widgetHidden.get())) {
			hasWeatherContent = true;
		} else {
			final Iterable<Subcategory> subcategories = FluentIterable.from(retriever.getCategories()).transformAndConcat(Categories.TO_SUBCATS);
			hasWeatherContent = Iterables.any(subcategories, RxDataUtils.filterAsPredicate(
					Subcategories.getTypeFilter(SubcategoryType.RADAR, SubcategoryType.WEATHER)));
		}

		final WeatherService weatherService = new WeatherService(network, AppStateManager.INSTANCE.getAppId(), wxUrl.get());
		final Observable<Optional<WeatherContentChannel>> detectedLocationWxChannelObservable = getAppLocationWeatherChannel(discovery);
		// combineLatest emits only once both sources have emitted. The detected-channel source
		// always emits exactly one value, possibly absent, so each default channel emitted
		// produces one state.
		Observable<ApplicationWeatherState> appWxStateObsv = Observable.combineLatest(
				defaultWxChannelObservable,
				detectedLocationWxChannelObservable,
				new Func2<WeatherContentChannel, Optional<WeatherContentChannel>, ApplicationWeatherState>() {
					@Override
					public ApplicationWeatherState call(
							WeatherContentChannel defaultChannel,
							Optional<WeatherContentChannel> detectedChannel
					) {
						Preconditions.checkNotNull(defaultChannel, "Cannot have a null default channel");
						return new ApplicationWeatherState(prefs, detectedChannel, defaultChannel);
					}
				}
		);
		return appWxStateObsv
				.flatMap(new Func1<ApplicationWeatherState, Observable<WeatherModule>>() {
					@Override
					public Observable<WeatherModule> call(ApplicationWeatherState applicationWeatherState) {
						return WeatherModule.create(discovery, weatherService, applicationWeatherState, weatherPushEnabled, hasWeatherContent);
					}
				})
				.concatMap(new Func1<WeatherModule, Observable<LoadingResult>>() {
					@Override
					public Observable<LoadingResult> call(final WeatherModule weatherModule) {
						// The module's radar provider (the radar of WeatherFragmentActivity) is loaded after it.
						return Observable.just(new LoadingResult(TAG, startMs, new LoadingResult.Applier() {
							@Override
							public void applyLoadingResult(AppLoadingActivity activity) {
								final CurrentWeatherState state = weatherModule.getState();
								// The user's weather channels are kept by the push module's
								// weather manager, so the push module is applied before this.
								final ChannelManager<WeatherContentChannel> manager = ModuleManager.INSTANCE.getPushModule().getPushManager().getWeatherManager();
								final Optional<String> userId = state.getUserActivatedChannelId();
								// If the user's saved channel is not kept by the manager, the
								// state falls back to the resolved location channel before the
								// activity receives the module.
								if (userId.isPresent() && !manager.isTrackingChannel(userId.get())) {
									Timber.w("Selected channel isn't in the ChannelManager, Setting current to be the resolved channel");
									state.activateResolvedLocationChannel();
								}
								activity.applyWeatherModule(weatherModule);
							}
						})).concatWith(RadarProvider.Loader.loadProvider(network, settings, weatherModule));
					}
				});

	}

	/**
	 * Throws IllegalStateException when DEFAULT_CHANNELS is missing; otherwise the discovery
	 * parses the JSON into channels.
	 */
	@Nullable
	private Observable<WeatherContentChannel> getDefaultWeatherContentChannel(WeatherChannelDiscovery discovery) {
		final Optional<String> defaultChannelsJson = settings.getSettingForKey("DEFAULT_CHANNELS");
		Preconditions.checkState(defaultChannelsJson.isPresent(), "Settings file is missing default channel object");
		return discovery.extractChannelsFromDefaultsJson(defaultChannelsJson.get());
	}

	@Nullable
	private ChannelConfigData getChannelConfigData() {
		// CHANNEL_CONFIG is a JSON map of ChannelConfigData keyed by name, and only the "wx" entry
		// is returned.
		final Optional<String> channelConfigJson = settings.getSettingForKey("CHANNEL_CONFIG");
		ChannelConfigData channelConfig = null;
		if (channelConfigJson.isPresent()) {
			channelConfig = RxDataUtils.gson()
					.<Map<String, ChannelConfigData>>fromJson(channelConfigJson.get(), ChannelConfigData.MAP_TYPE).get("wx");
		}
		return channelConfig;
	}

	private Observable<Optional<WeatherContentChannel>> getAppLocationWeatherChannel(final WeatherChannelDiscovery discovery) {
		// The first location is looked up by latitude and longitude. An empty location source or
		// an empty lookup yields absent, and first() limits the result to one value. An error from
		// either source propagates.
		return locationDetectionObservable.take(1)
				.flatMap(new Func1<Location, Observable<WeatherContentChannel>>() {
					@Override
					public Observable<WeatherContentChannel> call(Location location) {
						return discovery.lookupChannelByGeo(location.getLatitude(), location.getLongitude());
					}
				})
				.map(new Func1<WeatherContentChannel, Optional<WeatherContentChannel>>() {
					@Override
					public Optional<WeatherContentChannel> call(WeatherContentChannel weatherContentChannel) {
						return Optional.of(weatherContentChannel);
					}
				})
				.defaultIfEmpty(Optional.<WeatherContentChannel>absent())
				.first();
	}
}
