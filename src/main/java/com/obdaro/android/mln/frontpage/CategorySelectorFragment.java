/*
 * Shows the front page's category list, with an optional ad row and a weather row, and keeps it
 * current across the fragment's lifecycle. onCreate builds the style and list adapter from
 * settings, reads the ad fill option from the arguments and restores any saved ad. Each onResume
 * subscribes to the daily forecast for the resolved weather channel, pushes the current categories
 * through contentUpdated and activates the content-aware controller; onPause undoes both.
 * contentUpdated filters the categories, fills the adapter (with the ad when one is held),
 * registers a content-aware item once and may start a front-box ad request whose result comes back
 * through onAdsReceived or onNoAdsReceived.
 */
package com.obdaro.android.mln.frontpage;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.obdaro.android.common.TaskUtils;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.ads.AdNetworkFillOption;
import com.obdaro.android.mln.ads.adagogo.AdagogoAd;
import com.obdaro.android.mln.ads.adagogo.AdagogoAdType;
import com.obdaro.android.mln.ads.adagogo.AdagogoRequestAsyncTask;
import com.obdaro.android.mln.ads.adagogo.AdagogoRequestCallback;
import com.obdaro.android.mln.ads.adagogo.ImpressionScrollChecker;
import com.obdaro.android.mln.ads.adagogo.web.AdagogoWebView;
import com.obdaro.android.di.WeatherModule;
import com.obdaro.android.mln.frontpage.styles.FrontPageStyle;
import com.obdaro.android.mln.weather.WeatherUtils;
import com.obdaro.mlndata.content.SettingRetriever;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.util.Categories;
import com.obdaro.mlndata.content.util.RxDataUtils;
import com.obdaro.mlndata.weather.data.v1.DailyForecastData;
import com.obdaro.mlndata.weather.service.WeatherService;
import com.obdaro.android.ui.application.AppStateManager;
import com.obdaro.android.ui.application.ModuleManager;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

import timber.log.Timber;

/**
 * Serves as the ad request's callback, as the impression listener of the list's scroll checker,
 * and as the interaction listener passed to the adapter with the ad.
 */
public class CategorySelectorFragment extends Fragment implements AdagogoRequestCallback, ImpressionScrollChecker.ImpressionListener, AdagogoWebView.AdagogoInteractionListener {
  private static final String ARGUMENT_AD_FILL = "ARGUMENT_AD_FILL";
  private static final String SAVE_ACTIVE_AD_KEY = "SAVE_ACTIVE_AD_KEY";
  public static final String TAG = CategorySelectorFragment.class.getSimpleName();
  private ContentAwareController mContentController;

  /**
   * The fill option goes into the arguments bundle rather than a field, so it survives recreation;
   * onCreate reads it back under the same key.
   */
  public static CategorySelectorFragment create(AdNetworkFillOption adFillOption) {
    final CategorySelectorFragment result = new CategorySelectorFragment();
    final Bundle args = new Bundle();
    args.putSerializable(ARGUMENT_AD_FILL, adFillOption);
    result.setArguments(args);
    return result;
  }

  private ListView mListView = null;
  private FrontPageStyle mStyle = null;
  private FrontPageRowListAdapter mAdapter = null;
  /**
   * Absent until an ad arrives or is restored; a present value both adds the ad row and stops
   * contentUpdated from requesting another ad.
   */
  private Optional<AdagogoAd> mAd = Optional.absent();
  private AdNetworkFillOption mAdFillOpt = AdNetworkFillOption.NONE;
  /**
   * Nothing here resets this after the first request, so contentUpdated starts no further request
   * once one has been made.
   */
  private AdagogoRequestAsyncTask mPendingAdTask = null;
  private Subscription weatherSubscription;
  /**
   * contentUpdated runs on every resume and after every ad arrival, so this flag keeps the
   * content-aware item from being added to the controller more than once.
   */
  private boolean mContentSet = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
    final Context context = getActivity();
    final SettingRetriever settings = AppStateManager.INSTANCE.getAppData().getSettings();
    mStyle = FrontPageStyle.getFrontPageStyle(
        AppStateManager.INSTANCE.getSharedPreferences(context), settings
    );
    // The weather row is shown unless the HIDE_WEATHER_WIDGET setting turns it off (see
    // isWeatherEnabled).
    mAdapter = new FrontPageRowListAdapter(isWeatherEnabled(settings), mStyle);
    mAdFillOpt = (AdNetworkFillOption) getArguments().getSerializable(ARGUMENT_AD_FILL);
    mContentController = new ContentAwareController();
    // Restoring the saved ad lets a recreated fragment show the same ad, and because mAd is then
    // present, no new request is made.
    if (null != savedInstanceState &&
        savedInstanceState.containsKey(SAVE_ACTIVE_AD_KEY)) {
      mAd = (Optional<AdagogoAd>) savedInstanceState.getSerializable(SAVE_ACTIVE_AD_KEY);
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    mContentController = null;
  }

  @Override
  public void onResume() {
    super.onResume();
    final WeatherModule module = ModuleManager.INSTANCE.getWeatherModule();
    final WeatherService service = module.getService();
    final WeatherService.Units temperatureUnit = module.getState().getTemperatureUnit();
    // The channel's name becomes the location label, and its id drives the forecast request below.
    final WeatherContentChannel wxChannel =
        WeatherUtils.resolveWeatherContentChannel(module.getState(), module.getManager());
      mAdapter.setWeatherLocation(wxChannel.getName());
      // Any earlier subscription is dropped first, so only one forecast stream updates the
      // adapter.
      if(weatherSubscription != null){
          weatherSubscription.unsubscribe();
      }
      // Results are moved to the main thread because both callbacks change the adapter.
      weatherSubscription = service.getDailyForecast(wxChannel.getChannelId())
              .observeOn(AndroidSchedulers.mainThread())
              .subscribe(new Action1<DailyForecastData>() {
                  @Override
                  public void call(DailyForecastData dailyForecastData) {
                      mAdapter.updateWeather(
                              dailyForecastData,
                              temperatureUnit
                      );
                  }
              },new Action1<Throwable>() {
                  @Override
                  public void call(Throwable throwable) {
                      Timber.w(throwable, "failed to get weather for "+wxChannel);
                      // On failure the channel is logged and the adapter switches to its weather
                      // error state instead of keeping stale data.
                      mAdapter.setWeatherError();
                  }
              });

      // Re-running contentUpdated on each resume refreshes the list and, if no ad is held yet, may
      // start the ad request.
      contentUpdated(
        AppStateManager.INSTANCE.getAppData().getContent()
          .getCategories()
      );
    // setActive throws if the controller is already active, so it must be paired with setIncative
    // in onPause before the next resume.
    mContentController.setActive(AppStateManager.INSTANCE.getAppData().getContent());
  }

  @Override
  public void onPause() {
    super.onPause();
    // The field is nulled so the next onResume starts a new subscription from scratch.
    weatherSubscription.unsubscribe();
    weatherSubscription = null;
    // This stops the controller's ticks and pending content requests; its items stay registered
    // and are subscribed again on the next setActive.
    mContentController.setIncative();
    mAdapter.stopAnimations();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final View result = inflater.inflate(R.layout.frontpage_category_selector_fragment, container, false);
    mListView = (ListView) result.findViewById(R.id.list);
    final Context context = getActivity();
    // The scroll checker reports ad impressions back through this fragment's ImpressionListener
    // methods.
    mListView.setOnScrollListener(new ImpressionScrollChecker(context, this));
    mStyle.configureListView(mListView);
    mListView.setAdapter(mAdapter);
    return result;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (mAd.isPresent()) {
      // The Optional itself is stored, and only when an ad is present, so onCreate finds the key
      // only when there is an ad to restore.
      outState.putSerializable(SAVE_ACTIVE_AD_KEY, mAd);
    }
  }

  @Override
  public void onAdsReceived(AdagogoAd ad) {
    // The ad is stored before contentUpdated runs, so populateList adds the ad row and no second
    // request is started.
    mAd = Optional.of(ad);
    contentUpdated(
      AppStateManager.INSTANCE.getAppData().getContent().getCategories()
    );
  }

  @Override
  public void onNoAdsReceived() {
    mAd = Optional.absent();
  }

  /**
   * With an ad, the adapter gets the categories, a one-element ad list and this fragment as the
   * ad's interaction listener; without one, it gets just the categories.
   */
  public void populateList(final List<Category> categories, final Optional<AdagogoAd> ad) {
    if (ad.isPresent()) {
      mAdapter.setData(categories, ImmutableList.of(ad.get()), this);
    } else {
      mAdapter.setCategoryList(categories);
    }
  }

  public void contentUpdated(final List<Category> categories) {
    // The host is assumed to be a FrontPageActivity; before attachment getActivity() is null, and
    // the whole call then does nothing, including the ad request.
    final FrontPageActivity fpa = (FrontPageActivity) getActivity();
    if (null != fpa) {
      if (!categories.isEmpty()) {
        // Only categories passing the type filter for 1 are kept, and they are copied into an
        // immutable list. For example, from five categories of which three pass, the adapter gets
        // those three, in the same order.
        final Predicate<Category> regCatsOnly = RxDataUtils.filterAsPredicate(
            Categories.getTypeFilter(1)
        );
        final List<Category> catList = ImmutableList.copyOf(
            Iterables.filter(categories, regCatsOnly)
        );
        populateList(catList, mAd);
        if (!mContentSet) {
          // The style chooses at most one content-aware item from the filtered list. mContentSet
          // is set even when it chooses none, so the choice is made only once.
          final Optional<ContentAwareController.Item> oItem = mStyle.getContentAwareItem(catList);
          if (oItem.isPresent()) {
            ContentAwareController.Item item = oItem.get();
            mContentController.addItem(item);
          }
          mContentSet = true;
        }
      }
      // A front-box ad is requested only when no request has been made yet, no ad is held, the
      // style allows a front-page ad and the fill option enables front-page box ads.
      if (null == mPendingAdTask && !mAd.isPresent() && mStyle.allowsFrontpageAd() && mAdFillOpt.enableFrontpageBoxAds()) {
        mPendingAdTask = new AdagogoRequestAsyncTask(fpa, fpa, AdagogoAdType.MOBILE_FRONT_BOX, this);
        TaskUtils.execute(mPendingAdTask);
      }
    }
  }

  @Override
  public boolean shouldRecord() {
    // Interactions with the ad view are always recorded.
    return true;
  }

  @Override
  public void shouldOpen(final String url) {
    final Context context = getActivity();
    // A link from the ad opens only while the fragment is attached and an ad is held; the ad
    // builds the click intent for the given url.
    if (null != context && mAd.isPresent()) {
      final AdagogoAd currentAd = mAd.get();
      if (null != currentAd) {
        Intent intent = currentAd.getClickIntent(context, url);
        startActivity(intent);
      }
    }
  }

  private boolean isWeatherEnabled(SettingRetriever settings) {
    // The setting is read as a boolean string, and a missing value counts as false, so weather is
    // enabled by default.
    final boolean hideWeather =
      settings.getSettingForKey(
        "HIDE_WEATHER_WIDGET",
        RxDataUtils.STRING_AS_BOOLEAN
      ).or(false);
    return !hideWeather;
  }
}
