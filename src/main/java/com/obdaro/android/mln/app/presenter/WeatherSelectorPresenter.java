/*
 * Drives a list of weather locations for a selector view. Position 0 is a synthetic nearby entry
 * built from the resolved location or the default channel, and later positions mirror the channel
 * manager's cached channels in order. attachView fills the view from cached data and then calls
 * refreshConditions, which fetches current conditions and the most important alert for every entry
 * and feeds the results back in timed batches on the observe scheduler. Add, remove, move and
 * select actions first change the channel manager or weather state, then turn manager indexes into
 * view positions through adjustPositionForNearby. Fetches live in updateSubscriptions, which
 * detatchView cancels, while push unsubscriptions go into the push module's own composite.
 */
package com.obdaro.android.mln.app.presenter;

import com.obdaro.android.mln.app.data.CurrentWeatherState;
import com.obdaro.android.mln.app.data.WeatherInfoImpl;
import com.obdaro.android.mln.app.injection.PushModule;
import com.obdaro.android.mln.app.injection.WeatherModule;
import com.obdaro.mlndata.channels.ChannelManager;
import com.obdaro.mlndata.channels.ChannelType;
import com.obdaro.mlndata.channels.users.UserChannelConfig;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.obdaro.mlndata.push.data.v1.PushSubscriptionResponse;
import com.obdaro.mlndata.push.service.ChannelPushService;
import com.obdaro.mlndata.weather.data.v1.Alert;
import com.obdaro.mlndata.weather.data.v1.AlertSeverity;
import com.obdaro.mlndata.weather.data.v1.CurrentConditionData;
import com.obdaro.mlndata.weather.service.WeatherService;
import com.obdaro.mlndata.weather.utils.Alerts;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

import rx.Observable;
import rx.Scheduler;
import rx.Subscription;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.subscriptions.CompositeSubscription;

import timber.log.Timber;

public class WeatherSelectorPresenter {

    public static final String TAG = WeatherSelectorPresenter.class.getSimpleName();

    /**
     * Special channel identifier used for the nearby channel. Not intended to match any real channel
     * id.
     */
    public static final String NEARBY_CHANNEL_ID = TAG + ".NEARBY_CHANNEL_ID";

    /**
     * View index of the nearby entry; every cached channel's view position is its manager index
     * shifted past this slot by adjustPositionForNearby.
     */
    private static final int NEARBY_POSITION = 0;

    private final ChannelManager<WeatherContentChannel> channelManager;
    private final CurrentWeatherState weatherState;
    private final WeatherService weatherService;

    private WeatherInfo nearbyWeatherInfo = null;
    private WeakReference<WeatherSelectorView> attachedView = new WeakReference<>(null);
    /**
     * Null until attachView triggers the first refresh, and null again after detatchView;
     * addChannel checks it to decide whether a new channel's conditions are fetched at once.
     */
    private CompositeSubscription updateSubscriptions = null;

    private final boolean deviceSupportsPush;
    private final boolean appHasWxPush;
    private final ChannelPushService pushService;
    private final Optional<String> pushToken;
    /**
     * Comes from the push module, so push unsubscriptions started in removeChannel are not
     * cancelled when the view detaches.
     */
    private final CompositeSubscription pushSubscriptions;

    /**
     * Every fetch result and the completion signal are delivered on this scheduler before the view
     * is touched.
     */
    private final Scheduler observeScheduler;

    //--------------[ functional components ]-----------
    private final Func1<WeatherContentChannel, Observable<WeatherInfo>> REQUEST_WEATHER_INFO_UPDATE = new Func1<WeatherContentChannel, Observable<WeatherInfo>>() {
        @Override
        public Observable<WeatherInfo> call(WeatherContentChannel channel) {
            return requestWeatherInfoUpdate(channel);
        }
    };

    /**
     * Handles a single result; addChannel uses it for the one channel it fetches.
     */
    private final Action1<WeatherInfo> VIEW_UPDATE_CHANNEL = new Action1<WeatherInfo>() {
        @Override
        public void call(WeatherInfo weatherInfo) {
            updateViewWithWeatherInfo(weatherInfo);
        }
    };

    /**
     * Receives the batches from refreshConditions; a buffer closed by its timer can arrive empty,
     * and then the loop does nothing.
     */
    private final Action1<List<WeatherInfo>> BUFFERED_VIEW_UPDATE_CHANNEL = new Action1<List<WeatherInfo>>() {
        @Override
        public void call(List<WeatherInfo> weatherInfos) {
            for (WeatherInfo weatherInfo : weatherInfos) {
                updateViewWithWeatherInfo(weatherInfo);
            }
        }
    };

    /**
     * Only logs, because each per-channel fetch already turns its failure into an error info
     * through onErrorReturn; an error arriving here would still end the batched stream.
     */
    private final Action1<Throwable> IGNORE_ERROR = new Action1<Throwable>() {
        @Override
        public void call(Throwable throwable) {
            Timber.e(throwable, "Failed weather update but errors should be handled before reaching subscriber");
        }
    };

    /**
     * Runs once the merged stream of all channel fetches completes, and turns off the view's
     * updating indicator if a view is still attached.
     */
    private final Action0 SIGNAL_UPDATE_COMPLETE = new Action0() {
        @Override
        public void call() {
            WeatherSelectorView view = attachedView.get();
            if (view != null) {
                view.setConditionsUpdating(false);
            }
        }
    };

    //--------------[ lifecycle ]-----------------------
    public WeatherSelectorPresenter(WeatherModule weatherModule, PushModule pushModule, Scheduler observeScheduler) {
        this.channelManager = weatherModule.getManager();
        this.weatherService = weatherModule.getService();
        this.weatherState = weatherModule.getState();
        this.deviceSupportsPush = pushModule.doesDeviceSupportPush();
        this.appHasWxPush = weatherModule.isWeatherAlertsEnabled();
        this.pushService = pushModule.getChannelPushService();
        this.pushToken = pushModule.getGcmPushToken();
        this.pushSubscriptions = pushModule.getBackgroundPushSub();
        this.observeScheduler = observeScheduler;
    }

    public void attachView(WeatherSelectorView view) {
        // Re-attaching first cancels running fetches and drops the old view, so results from an
        // earlier refresh never land on the new one.
        if (this.attachedView.get() != null || updateSubscriptions != null) {
            detatchView();
        }

        this.attachedView = new WeakReference<>(view);

        ImmutableList.Builder<WeatherInfo> initialInfoBuilder = ImmutableList.builder();
        // True when no location was resolved, which means the nearby entry is showing the default
        // channel.
        boolean nearbyIsDefault = !weatherState.getResolvedLocationChannel().isPresent();
        WeatherContentChannel nearbyChannel = getNearbyChannel();
        // The nearby entry is added first so that list order matches NEARBY_POSITION 0; its push
        // flag is false because it has no user config.
        initialInfoBuilder.add(new WeatherInfoImpl(nearbyChannel, false));

        for (WeatherContentChannel cachedChannel : channelManager.getAllChannels()) {
            UserChannelConfig channelConfig = channelManager.getConfig(cachedChannel.getChannelId());
            initialInfoBuilder.add(new WeatherInfoImpl(cachedChannel, channelConfig.isUserPush()));
        }

        // refreshConditions comes last, so fetched results can only arrive after the list has been
        // set on the view.
        view.setNearby(NEARBY_POSITION, nearbyIsDefault);
        view.setWeatherList(initialInfoBuilder.build());
        view.setAlertsEnabled(shouldAllowAlertManagement());
        view.setSelected(getSelectedPosition());
        view.setUnits(weatherState.getTemperatureUnit());
        this.refreshConditions();
    }

    public void detatchView() {
        if (updateSubscriptions != null) {
            // Unsubscribing cancels in-flight fetches, and nulling the field makes addChannel skip
            // fetching until the next refresh.
            updateSubscriptions.unsubscribe();
            updateSubscriptions = null;
        }

        this.attachedView = new WeakReference<>(null);
    }

    //--------------[ public actions ]------------------

    public void addChannel(WeatherContentChannel channelToAdd) {
        WeatherSelectorView view = attachedView.get();

        // A channel that is already cached is not added twice; the view just highlights its
        // existing row, so manager index 2 shows at position 3.
        if (channelManager.isChannelCached(channelToAdd.getChannelId())) {
            int currentIndex = channelManager.getIndexOfChannel(channelToAdd.getChannelId());
            int adjustedIndex = adjustPositionForNearby(currentIndex);

            if (view != null) {
                view.highlightPosition(adjustedIndex);
            }
        } else { // need to add channel
            UserChannelConfig newChannelConfig = UserChannelConfig.DEFAULT;
            // The channel goes into the manager with the default config before its index is looked
            // up for highlighting.
            channelManager.setChannelConfig(channelToAdd, newChannelConfig);

            if (view != null) {
                view.appendWeatherInfo(new WeatherInfoImpl(channelToAdd, newChannelConfig.isUserPush()));
                int addedIndex = channelManager.getIndexOfChannel(channelToAdd.getChannelId());
                view.highlightPosition(adjustPositionForNearby(addedIndex));
            }

            // Fetches only while a refresh is active, so this update is tracked and cancelled
            // together with the others on detach.
            if (updateSubscriptions != null) {
                Subscription updateSub = requestWeatherInfoUpdate(channelToAdd)
                .observeOn(observeScheduler)
                .subscribe(VIEW_UPDATE_CHANNEL);

                updateSubscriptions.add(updateSub);
            }
        }
    }

    public void removeChannel(final String channelId) {
        Preconditions.checkState(channelManager.isChannelCached(channelId), "unable to remove channel that isn't already in the manager: " + channelId);

        // The index and push flag are read before removeChannel, because afterwards the manager no
        // longer holds this channel to answer for it.
        final int channelIndex = channelManager.getIndexOfChannel(channelId);
        final boolean pushEnabled = channelManager.getConfig(channelId).isUserPush();

        // Unsubscribes only channels the user turned push on for, and only when a push token
        // exists; the outcome is just logged.
        if (pushEnabled && pushToken.isPresent()) {
            final Subscription unsubSub = pushService
            .unsubscribeToChannel(pushToken.get(), channelId)
            .subscribe(new Action1<PushSubscriptionResponse>() {
                @Override
                public void call(PushSubscriptionResponse pushSubscriptionResponse) {
                    Timber.i("Push unsubscribe completed with subscribed = %s", pushSubscriptionResponse.getSubscribed());
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    Timber.e(throwable, "Push unSubscribe failed");
                }
            });

            pushSubscriptions.add(unsubSub);
        }

        channelManager.removeChannel(channelId);

        Optional<String> userActiveChannelId = weatherState.getUserActivatedChannelId();
        // Removing the channel the user had activated switches the weather state back to the
        // resolved location channel.
        if (userActiveChannelId.orNull() != null && userActiveChannelId.get().equals(channelId)) {
            weatherState.activateResolvedLocationChannel();
        }

        WeatherSelectorView view = attachedView.get();
        if (view != null) {
            // The removed row is found by the index captured before removal, and the selection is
            // then recomputed from the updated state.
            view.removeWeatherInfo(adjustPositionForNearby(channelIndex));
            view.setSelected(getSelectedPosition());
        }
    }

    public void setSelectedChannel(String channelId) {
        int selectedPosition;
        WeatherContentChannel selectedChannel;

        // Nearby is matched by its synthetic id, and the callback gets the real resolved or
        // default channel rather than the id-overriding wrapper.
        if (NEARBY_CHANNEL_ID.equals(channelId)) {
            selectedPosition = NEARBY_POSITION;
            weatherState.activateResolvedLocationChannel();
            selectedChannel = weatherState.getResolvedLocationChannel().or(weatherState.getDefaultChannel());
        } else {
            // Any other id must be cached, otherwise IllegalStateException is thrown; its view
            // position is the manager index shifted by one.
            Preconditions.checkState(channelManager.isChannelCached(channelId), "Unable to select unmanaged channel");
            weatherState.setChannelToActive(channelManager.getChannel(channelId));
            selectedPosition = channelManager.getIndexOfChannel(channelId);
            selectedPosition = adjustPositionForNearby(selectedPosition);
            selectedChannel = channelManager.getChannel(channelId);
        }

        WeatherSelectorView view = attachedView.get();
        if (view != null) {
            view.setSelected(selectedPosition);
            view.onChannelSelected(selectedChannel);
        }
    }

    public void setUnits(WeatherService.Units newUnits) {
        weatherState.setTemperatureUnit(newUnits);

        WeatherSelectorView view = attachedView.get();
        if (view != null) {
            view.setUnits(newUnits);
        }
    }

    public void moveChannel(String fromId, String toId) {
        // Nearby is pinned at position 0 and can't take part in moves.
        Preconditions.checkState(!NEARBY_CHANNEL_ID.equals(fromId) && !NEARBY_CHANNEL_ID.equals(toId),
        "Nearby channel can't be moved");

        // Both indexes are read before the move, and the channel goes to the target's old index.
        // Moving index 0 onto index 2 tells the view to move row 1 to row 3.
        int fromIndex = channelManager.getIndexOfChannel(fromId);
        int toIndex = channelManager.getIndexOfChannel(toId);

        channelManager.moveChannel(fromId, toIndex);

        WeatherSelectorView view = attachedView.get();
        if (view != null) {
            // The selected position is recomputed after the move because the active channel may
            // have changed index.
            view.moveWeatherInfo(adjustPositionForNearby(fromIndex), adjustPositionForNearby(toIndex), getSelectedPosition());
        }
    }

    public void refreshConditions() {
        if (updateSubscriptions != null) {
            // Old fetches are dropped before a new set starts, so stale results from an earlier
            // refresh aren't delivered.
            updateSubscriptions.clear();
        }

        updateSubscriptions = new CompositeSubscription();

        // Nearby is fetched along with every cached channel, so this list always has at least one
        // entry.
        List<WeatherContentChannel> channels =
        new ImmutableList.Builder<WeatherContentChannel>()
        .add(getNearbyChannel())
        .addAll(channelManager.getAllChannels())
        .build();

        Observable<Observable<WeatherInfo>> infoObservables =  Observable.from(channels).map(REQUEST_WEATHER_INFO_UPDATE);

        // push onto view in buffers, emitted every 500ms or as soon as 5 updates are collected
        int maxPerUpdate = Math.min(5, channels.size());
        // maxPerUpdate is at least 1 because nearby is always in the list. With nearby plus two
        // channels it is 3, so a batch goes out after 3 results or 500 ms, whichever comes first.
        Subscription observableUpdateSub = Observable
        .merge(infoObservables)
        .buffer(500, TimeUnit.MILLISECONDS, maxPerUpdate)
        .observeOn(observeScheduler)
        .subscribe(BUFFERED_VIEW_UPDATE_CHANNEL, IGNORE_ERROR, SIGNAL_UPDATE_COMPLETE);

        updateSubscriptions.add(observableUpdateSub);
    }

    //------------------[ helpers ]---------------------

    private int adjustPositionForNearby(int position) {
        // Maps a manager index to a view position: index 0 becomes 1 and index 4 becomes 5.
        return NEARBY_POSITION + 1 + position;
    }

    private Observable<WeatherInfo> requestWeatherInfoUpdate(WeatherContentChannel channel) {
        String channelId = channel.getChannelId();
        boolean pushEnabled = false;

        // The service is queried with the real channel id behind nearby, while the result keeps
        // the wrapper with the synthetic id, so updateViewWithWeatherInfo routes it to position 0.
        // Push stays off for nearby.
        if (NEARBY_CHANNEL_ID.equals(channelId)) {
            channelId = weatherState.getResolvedLocationChannel().or(weatherState.getDefaultChannel()).getChannelId();
        } else {
            UserChannelConfig config = channelManager.getConfig(channelId);
            pushEnabled = config.isUserPush();
        }

        Observable<CurrentConditionData> conditionObservable = weatherService.getCurrentConditions(channelId);
        // Reduces alerts to one: expired and below-moderate alerts are dropped, scan keeps the
        // most important so far, and lastOrDefault emits that final pick, or null when none
        // remain, giving zipWith exactly one alert to pair.
        Observable<Alert> alertObservable = weatherService.getAlertsForChannel(channelId)
        .filter(Alerts.filterExpiredAlerts(DateTime.now()))
        .filter(Alerts.filterMinimumSeverity(AlertSeverity.MODERATE))
        .scan(Alerts.GET_MOST_IMPORTANT)
        .lastOrDefault(null);

        // A failure in either stream becomes an error info for this channel instead of an error,
        // so one failed channel doesn't stop the others in the merged refresh.
        return conditionObservable.zipWith(alertObservable, getWeatherInfoMapper(channel, pushEnabled))
        .onErrorReturn(getWeatherInfoErrorMapper(channel, pushEnabled));
    }

    private void updateViewWithWeatherInfo(WeatherInfo weatherInfo) {
        WeatherSelectorView view = attachedView.get();
        if (view == null) {
            return;
        }

        // Routes a result by id: the synthetic id goes to position 0 and a cached id goes to its
        // shifted index. A result for a channel removed in the meantime matches neither and is
        // dropped.
        if (NEARBY_CHANNEL_ID.equals(weatherInfo.getChannelId())) {
            view.updateWeatherInfo(NEARBY_POSITION, weatherInfo);
        }

        if (channelManager.isChannelCached(weatherInfo.getChannelId())) {
            int channelIndex = channelManager.getIndexOfChannel(weatherInfo.getChannelId());
            channelIndex = adjustPositionForNearby(channelIndex);
            view.updateWeatherInfo(channelIndex, weatherInfo);
        }
    }

    private int getSelectedPosition() {
        Optional<String> activeChannelId = weatherState.getUserActivatedChannelId();
        int result;

        // With no user-activated channel the nearby entry counts as selected, at position 0.
        if (!activeChannelId.isPresent()) {
            result = 0;
        } else {
            String channelId = activeChannelId.get();
            result = channelManager.getIndexOfChannel(channelId);
            result = adjustPositionForNearby(result);
        }

        return result;
    }

    private WeatherContentChannel getNearbyChannel() {
        WeatherContentChannel channel = weatherState.getResolvedLocationChannel().or(weatherState.getDefaultChannel());
        // Wrapping replaces only the id, so nearby results carry NEARBY_CHANNEL_ID even when the
        // same location is also cached.
        return new OverrideIdWeatherChannel(NEARBY_CHANNEL_ID, channel);
    }

    /**
     * Builds the info from one condition and the single alert, which is null when no alert passed
     * the filters.
     */
    private static Func2<CurrentConditionData, Alert, WeatherInfo> getWeatherInfoMapper(final WeatherContentChannel channel, final boolean userPush) {
        return new Func2<CurrentConditionData, Alert, WeatherInfo>() {
            @Override
            public WeatherInfo call(CurrentConditionData conditionData, final Alert alert) {
                return new WeatherInfoImpl(channel, conditionData, alert, userPush);
            }
        };
    }

    /**
     * The throwable is discarded; the error info keeps the channel and push flag so the row can
     * still be identified and updated.
     */
    private static Func1<Throwable, WeatherInfo> getWeatherInfoErrorMapper(final WeatherContentChannel channel, final boolean userPush) {
        return new Func1<Throwable, WeatherInfo>() {
            @Override
            public WeatherInfo call(Throwable throwable) {
                return new WeatherInfoImpl.ErrorInfo(channel, userPush);
            }
        };
    }

    /**
     * Alert management is offered when the device supports push and the app has weather alerts
     * turned on. Otherwise it is offered only if some cached channel already has user push, and a
     * missing config counts as off.
     */
    private boolean shouldAllowAlertManagement() {
        boolean doesDeviceSupportPush = deviceSupportsPush;
        boolean areWeatherAlertsEnabled = appHasWxPush;
        if (doesDeviceSupportPush && areWeatherAlertsEnabled) {
            return true;
        }

        List<WeatherContentChannel> channels = channelManager.getAllChannels();
        return Iterables.any(channels, new Predicate<WeatherContentChannel>() {
            @Override
            public boolean apply(WeatherContentChannel channel) {
                UserChannelConfig config = channelManager.getConfig(channel.getChannelId());
                return config != null && config.isUserPush();
            }
        });
    }

    //-----------------[ static classes ]-----------------
    private static class OverrideIdWeatherChannel implements WeatherContentChannel {
        /**
         * Wrapper whose getChannelId returns the given id, while every other getter delegates to
         * the wrapped channel.
         */
        private final String id;
        private final WeatherContentChannel channel;

        public OverrideIdWeatherChannel(String id, WeatherContentChannel channel) {
            this.id = id;
            this.channel = channel;
        }

        @Override
        public double getLatitude() {
            return this.channel.getLatitude();
        }

        @Override
        public double getLongitude() {
            return this.channel.getLongitude();
        }

        @Override
        public ChannelType getType() {
            return this.channel.getType();
        }

        @Override
        public String getName() {
            return this.channel.getName();
        }

        @Override
        public String getChannelId() {
            return this.id;
        }

        @Override
        public boolean isPushEnabled() {
            return this.channel.isPushEnabled();
        }

        @Override
        public String getChannelFeed() {
            return this.channel.getChannelFeed();
        }
    }


    //------------------[ view contract ]---------------
    public interface WeatherSelectorView {
        public void setWeatherList(List<WeatherInfo> weatherInfos);

        public void setNearby(int position, boolean isDefaultLocation);

        public void setUnits(WeatherService.Units units);

        /**
         * Positions in this contract are view positions, already shifted for the nearby entry.
         */
        public void setSelected(int position);

        public void highlightPosition(int position);

        public void updateWeatherInfo(int position, WeatherInfo weatherInfo);

        public void appendWeatherInfo(WeatherInfo weatherInfo);

        public void removeWeatherInfo(int position);

        /**
         * selectedPosition is computed after the manager move, so it reflects the new order.
         */
        public void moveWeatherInfo(int fromPosition, int toPosition, int selectedPosition);

        public void setConditionsUpdating(boolean updating);

        public void onChannelSelected(WeatherContentChannel channel);

        public void setAlertsEnabled(boolean areEnabled);
    }

    public interface WeatherInfo {
        public String getChannelId();

        public String getLocationName();

        public Optional<Integer> getTemperature(WeatherService.Units units);

        public Optional<String> getConditionName();

        public Optional<String> getIconUrl();

        public Optional<String> getAlert();

        public boolean isPushEnabled();

        public boolean isError();

        public Optional<String> getUpdateTime();
    }
}
