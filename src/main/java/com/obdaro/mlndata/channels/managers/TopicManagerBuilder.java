/*
 * Fetches the topic order. A successful fetch is saved to the topic repo. On failure the last
 * saved order is used, or an empty order if there is none or it cannot be parsed. build then lays
 * out the topics and their subscriptions. The manager's store merges each save into the choices
 * map loaded from the user topic repo and writes the whole map back, so choices for topics that
 * left the content stay stored. read is shared with ChannelManagerBuilder.
 */
package com.obdaro.mlndata.channels.managers;

import com.obdaro.mlndata.channels.ChannelSubscription;
import com.obdaro.mlndata.channels.PushManager;
import com.obdaro.mlndata.channels.repos.ChannelRepo;
import com.obdaro.mlndata.channels.topics.TopicChannel;
import com.obdaro.mlndata.channels.topics.TopicChannels;
import com.obdaro.mlndata.channels.topics.TopicOrderingService;
import com.obdaro.mlndata.network.util.OkUtil;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Single;
import rx.functions.Action1;
import rx.functions.Func1;

/**
 * Builds the topic manager: the main topic first, then the content's topics in the order the
 * ordering service gives (the last fetched order when it fails; topics it does not name keep the
 * content's order, after the named ones). The topic repo keeps the last fetched order (a JSON array
 * of ids), the user topic repo the user's choices (a JSON object of id to boolean). Without a stored
 * choice the main topic is subscribed and the other topics are not.
 */
public final class TopicManagerBuilder {
    /**
     * JSON form of the topic repo: an array of channel ids.
     */
    private static final Type ORDER_TYPE = new TypeToken<List<String>>() {}.getType();
    /**
     * JSON form of the user topic repo: channel id to subscribed flag.
     */
    private static final Type CHOICES_TYPE = new TypeToken<Map<String, Boolean>>() {}.getType();

    private TopicManagerBuilder() {
    }

    public static class Config {
        final ChannelRepo topicRepo;
        final ChannelRepo userTopicRepo;
        final TopicChannels topicChannels;
        final TopicOrderingService orderingService;

        public Config(ChannelRepo topicRepo, ChannelRepo userTopicRepo, TopicChannels topicChannels,
                      TopicOrderingService orderingService) {
            this.topicRepo = topicRepo;
            this.userTopicRepo = userTopicRepo;
            this.topicChannels = topicChannels;
            this.orderingService = orderingService;
        }
    }

    static Single<StoredChannelManager<TopicChannel>> create(final Config config) {
        // doOnSuccess sits before onErrorReturn, so only an order that was actually fetched is
        // written. The fallback order read from the repo is not written back.
        return config.orderingService.getTopicOrder()
                .doOnSuccess(new Action1<List<String>>() {
                    @Override
                    public void call(List<String> order) {
                        config.topicRepo.write(OkUtil.gson().toJson(order, ORDER_TYPE));
                    }
                })
                .onErrorReturn(new Func1<Throwable, List<String>>() {
                    @Override
                    public List<String> call(Throwable throwable) {
                        List<String> stored = read(config.topicRepo, ORDER_TYPE);
                        return stored == null ? Collections.<String>emptyList() : stored;
                    }
                })
                .map(new Func1<List<String>, StoredChannelManager<TopicChannel>>() {
                    @Override
                    public StoredChannelManager<TopicChannel> call(List<String> order) {
                        return build(config, order);
                    }
                });
    }

    private static StoredChannelManager<TopicChannel> build(final Config config, List<String> order) {
        final Map<String, Boolean> storedChoices = read(config.userTopicRepo, CHOICES_TYPE);
        final Map<String, Boolean> choices = storedChoices == null ? new HashMap<String, Boolean>() : storedChoices;

        List<TopicChannel> topics = new ArrayList<>();
        // The main topic always comes first, with no name or uri. Both loops below skip any id
        // that isMainTopic, so it appears once even if the content or order lists it.
        topics.add(new TopicChannel(PushManager.MAIN_TOPIC_ID, null, null));
        // Ids that are unknown to the content, repeated, or the main topic are dropped. contains
        // compares by reference, which works because get returns the content's own instances. For
        // example, order [b, x, a, b] with content [a, b, c] gives [main, b, a].
        for (String id : order) {
            TopicChannel channel = config.topicChannels.get(id);
            if (channel != null && !topics.contains(channel) && !PushManager.isMainTopic(channel.getId())) {
                topics.add(channel);
            }
        }
        // Content topics the order did not name are appended in content order. Continuing the
        // example, c is added, giving [main, b, a, c].
        for (TopicChannel channel : config.topicChannels) {
            if (!topics.contains(channel) && !PushManager.isMainTopic(channel.getId())) {
                topics.add(channel);
            }
        }

        List<ChannelSubscription<TopicChannel>> subscriptions = new ArrayList<>();
        for (TopicChannel channel : topics) {
            // A stored choice wins. Without one, only the main topic starts subscribed.
            Boolean choice = choices.get(channel.getId());
            boolean subscribed = choice != null ? choice : PushManager.isMainTopic(channel.getId());
            subscriptions.add(new ChannelSubscription<>(channel, subscribed));
        }
        return new StoredChannelManager<>(subscriptions, new StoredChannelManager.Store<TopicChannel>() {
            @Override
            public void save(List<ChannelSubscription<TopicChannel>> all) {
                // The choices map captured here is shared across saves. Entries are only added or
                // overwritten, never removed, so a topic's choice outlives its removal from the
                // content.
                for (ChannelSubscription<TopicChannel> subscription : all) {
                    choices.put(subscription.getChannel().getId(), subscription.isSubscribed());
                }
                config.userTopicRepo.write(OkUtil.gson().toJson(choices, CHOICES_TYPE));
            }
        });
    }

    /**
     * Returns null when nothing is stored or when Gson throws a RuntimeException, such as for
     * malformed JSON or a shape that does not match the type. Callers substitute an empty default.
     */
    static <T> T read(ChannelRepo repo, Type type) {
        String json = repo.read();
        if (json == null) {
            return null;
        }
        try {
            return OkUtil.gson().fromJson(json, type);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
