/*
 * Combines the topic manager and the weather manager with the state repo and push service into one
 * PushManager.
 */
package com.obdaro.mlndata.channels.managers;

import com.obdaro.mlndata.channels.PushManager;
import com.obdaro.mlndata.channels.repos.ChannelRepo;
import com.obdaro.mlndata.channels.topics.TopicChannel;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.obdaro.mlndata.push.PushService;

import rx.Single;
import rx.functions.Func2;

/** Builds a {@link PushManager} from its stored state and the topic and weather managers. */
public final class PushManagerBuilder {
    private PushManagerBuilder() {
    }

    public static Single<PushManager> create(final ChannelRepo stateRepo, final PushService pushService,
                                             TopicManagerBuilder.Config topicConfig,
                                             ChannelManagerBuilder.Config channelConfig) {
        // Single.zip subscribes to both builders and calls the combiner only once each has emitted
        // its manager. An error from either ends the result with that error, and no PushManager is
        // made.
        return Single.zip(TopicManagerBuilder.create(topicConfig), ChannelManagerBuilder.create(channelConfig),
                new Func2<StoredChannelManager<TopicChannel>, StoredChannelManager<WeatherContentChannel>, PushManager>() {
                    @Override
                    public PushManager call(StoredChannelManager<TopicChannel> topics,
                                            StoredChannelManager<WeatherContentChannel> weather) {
                        return new PushManager(stateRepo, pushService, topics, weather);
                    }
                });
    }
}
