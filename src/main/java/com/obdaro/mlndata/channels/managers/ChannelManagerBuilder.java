/*
 * Reads the stored weather subscriptions from the weather repo and asks the id lookup for a fresh
 * copy of each channel, one after another. It gathers the results into a StoredChannelManager
 * whose store writes the list back to the same repo as JSON. The refreshed list is saved once
 * before the manager is handed out, so the repo holds the refreshed channels even when the user
 * changes nothing afterwards. Reading and writing use the same Gson type, so what save writes is
 * what the next create reads.
 */
package com.obdaro.mlndata.channels.managers;

import com.obdaro.mlndata.channels.ChannelSubscription;
import com.obdaro.mlndata.channels.lookups.ChannelIdLookup;
import com.obdaro.mlndata.channels.repos.ChannelRepo;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.obdaro.mlndata.network.util.OkUtil;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;

import rx.Observable;
import rx.Single;
import rx.functions.Func1;

/**
 * Builds the weather channel manager from the user's stored weather channels (a JSON array of
 * {"channel": {...}, "subscribed": boolean}), each refreshed through the id lookup; a channel whose
 * lookup fails keeps its stored data.
 */
public final class ChannelManagerBuilder {
    /**
     * Used both to parse the weather repo in create and to serialize it in save, so the written
     * form stays readable by the next read.
     */
    private static final Type STORED_TYPE = new TypeToken<List<ChannelSubscription<WeatherContentChannel>>>() {}.getType();

    private ChannelManagerBuilder() {
    }

    /**
     * Carries the repo and id lookup that create needs; its package-private fields are read by
     * create, and the class is passed in from PushManagerBuilder.
     */
    public static class Config {
        final ChannelRepo weatherRepo;
        final ChannelIdLookup<WeatherContentChannel> lookup;

        public Config(ChannelRepo weatherRepo, ChannelIdLookup<WeatherContentChannel> lookup) {
            this.weatherRepo = weatherRepo;
            this.lookup = lookup;
        }
    }

    /**
     * A missing repo entry, or JSON that fails to parse (read gives null for both), becomes an
     * empty list, so the Single emits a manager with no channels instead of failing.
     */
    static Single<StoredChannelManager<WeatherContentChannel>> create(final Config config) {
        List<ChannelSubscription<WeatherContentChannel>> stored = TopicManagerBuilder.read(config.weatherRepo, STORED_TYPE);
        if (stored == null) {
            stored = Collections.emptyList();
        }
        final StoredChannelManager.Store<WeatherContentChannel> store = new StoredChannelManager.Store<WeatherContentChannel>() {
            @Override
            public void save(List<ChannelSubscription<WeatherContentChannel>> subscriptions) {
                config.weatherRepo.write(OkUtil.gson().toJson(subscriptions, STORED_TYPE));
            }
        };
        // concatMap runs the lookups one at a time and keeps their results in the stored order, so
        // the manager's order matches the repo's order.
        return Observable.from(stored)
                .concatMap(new Func1<ChannelSubscription<WeatherContentChannel>, Observable<ChannelSubscription<WeatherContentChannel>>>() {
                    @Override
                    public Observable<ChannelSubscription<WeatherContentChannel>> call(final ChannelSubscription<WeatherContentChannel> subscription) {
                        // first() keeps only the first channel the lookup emits; a lookup that
                        // errors, or completes empty so first() errors, reaches onErrorReturn. The
                        // subscribed flag always comes from storage, never from the lookup.
                        return config.lookup.lookupChannelById(subscription.getChannel().getChannelId())
                                .first()
                                .map(new Func1<WeatherContentChannel, ChannelSubscription<WeatherContentChannel>>() {
                                    @Override
                                    public ChannelSubscription<WeatherContentChannel> call(WeatherContentChannel channel) {
                                        return new ChannelSubscription<>(channel, subscription.isSubscribed());
                                    }
                                })
                                .onErrorReturn(new Func1<Throwable, ChannelSubscription<WeatherContentChannel>>() {
                                    @Override
                                    public ChannelSubscription<WeatherContentChannel> call(Throwable throwable) {
                                        // The stored subscription is kept unchanged, so one failed
                                        // lookup neither drops that channel nor fails the whole
                                        // build.
                                        return subscription;
                                    }
                                });
                    }
                })
                .toList()
                .map(new Func1<List<ChannelSubscription<WeatherContentChannel>>, StoredChannelManager<WeatherContentChannel>>() {
                    @Override
                    public StoredChannelManager<WeatherContentChannel> call(List<ChannelSubscription<WeatherContentChannel>> subscriptions) {
                        // Writes the refreshed channels back on every create, so stale stored
                        // channel data is replaced by what the lookups returned.
                        store.save(subscriptions);
                        return new StoredChannelManager<>(subscriptions, store);
                    }
                })
                .toSingle();
    }
}
