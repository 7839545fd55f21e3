/*
 * Keeps whether the device takes pushes, together with its topic and weather channel managers, and
 * syncs them with the push service. The enabled flag is stored as JSON in the repo and read back
 * once in the constructor, which also makes any change in either manager trigger forceUpdate. Each
 * forceUpdate cancels the send still in flight, then sends the flag with both managers' subscribed
 * ids on the io scheduler. It announces REQUESTING, then SUCCESS or ERROR, on one subject.
 */
package com.obdaro.mlndata.channels;

import com.obdaro.mlndata.channels.managers.StoredChannelManager;
import com.obdaro.mlndata.channels.repos.ChannelRepo;
import com.obdaro.mlndata.channels.topics.TopicChannel;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.obdaro.mlndata.network.util.OkUtil;
import com.obdaro.mlndata.push.PushService;

import org.jetbrains.annotations.Nullable;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

/**
 * The device's push state: whether it takes pushes, and its topic and weather channel
 * subscriptions. Every change is stored and sent to the push service; each send is announced on
 * {@link #observeUpdates()} as REQUESTING, then SUCCESS or ERROR.
 */
public class PushManager {
    /** The channel of the app's general news alerts. */
    public static final String MAIN_TOPIC_ID = "main-topic";

    private final ChannelRepo stateRepo;
    private final PushService pushService;
    private final StoredChannelManager<TopicChannel> topicManager;
    private final StoredChannelManager<WeatherContentChannel> weatherManager;
    /**
     * Serialized because onNext is called both from the caller's thread and from the io thread of
     * each send.
     */
    private final Subject<UpdateResult, UpdateResult> updates = new SerializedSubject<>(PublishSubject.<UpdateResult>create());
    private boolean pushEnabled;
    @Nullable
    private Subscription pendingUpdate;

    public PushManager(ChannelRepo stateRepo, PushService pushService, StoredChannelManager<TopicChannel> topicManager,
                       StoredChannelManager<WeatherContentChannel> weatherManager) {
        this.stateRepo = stateRepo;
        this.pushService = pushService;
        this.topicManager = topicManager;
        this.weatherManager = weatherManager;
        // A missing or unparsable stored state leaves state null, so pushes start disabled; a
        // parse error is swallowed rather than thrown from the constructor.
        State state = null;
        String json = stateRepo.read();
        if (json != null) {
            try {
                state = OkUtil.gson().fromJson(json, State.class);
            } catch (RuntimeException ignored) {
            }
        }
        this.pushEnabled = state != null && state.pushEnabled;
        // Both managers share one Runnable, so a change to either topics or weather channels sends
        // the full state, not just the changed list.
        Runnable sendUpdate = new Runnable() {
            @Override
            public void run() {
                forceUpdate();
            }
        };
        topicManager.setChangeListener(sendUpdate);
        weatherManager.setChangeListener(sendUpdate);
    }

    public static boolean isMainTopic(@Nullable String channelId) {
        return MAIN_TOPIC_ID.equals(channelId);
    }

    public ChannelManager.Mutable<TopicChannel> getTopicManager() {
        return topicManager;
    }

    public ChannelManager.Mutable<WeatherContentChannel> getWeatherManager() {
        return weatherManager;
    }

    public synchronized boolean isPushEnabled() {
        return pushEnabled;
    }

    /** Stores the choice and, when it changed, sends it to the push service. */
    public void setPushEnabled(boolean enabled) {
        synchronized (this) {
            // Returns when the value is unchanged, so a repeated value causes neither a repo write
            // nor a send.
            if (pushEnabled == enabled) {
                return;
            }
            pushEnabled = enabled;
            State state = new State();
            state.pushEnabled = enabled;
            stateRepo.write(OkUtil.gson().toJson(state));
        }
        // forceUpdate takes the lock itself to read the flag, so it runs only after this block has
        // released it.
        forceUpdate();
    }

    /** Sends the current state to the push service, replacing a send still in flight. */
    public void forceUpdate() {
        final boolean enabled;
        synchronized (this) {
            if (pendingUpdate != null) {
                pendingUpdate.unsubscribe();
            }
            enabled = pushEnabled;
        }
        // REQUESTING is emitted before subscribing, so observers see it ahead of this send's
        // SUCCESS or ERROR; an earlier send that was unsubscribed above emits neither.
        updates.onNext(new UpdateResult(UpdateResult.State.REQUESTING, null));
        Subscription subscription = pushService
                .update(enabled, topicManager.getSubscribedIds(), weatherManager.getSubscribedIds())
                .subscribeOn(Schedulers.io())
                .subscribe(new Action0() {
                    @Override
                    public void call() {
                        updates.onNext(new UpdateResult(UpdateResult.State.SUCCESS, null));
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        updates.onNext(new UpdateResult(UpdateResult.State.ERROR, throwable));
                    }
                });
        synchronized (this) {
            pendingUpdate = subscription;
        }
    }

    /** The progress of each send to the push service. */
    public Observable<UpdateResult> observeUpdates() {
        return updates.asObservable();
    }

    public static class UpdateResult {
        public enum State {
            REQUESTING,
            SUCCESS,
            ERROR
        }

        private final State state;
        @Nullable
        private final Throwable error;

        UpdateResult(State state, @Nullable Throwable error) {
            this.state = state;
            this.error = error;
        }

        public State getState() {
            return state;
        }

        @Nullable
        public Throwable getError() {
            return error;
        }
    }

    /** The stored state, {"pushEnabled": boolean}. */
    private static class State {
        /**
         * Gson fills this by field name, so the stored key matches this field's name.
         */
        boolean pushEnabled;
    }
}
