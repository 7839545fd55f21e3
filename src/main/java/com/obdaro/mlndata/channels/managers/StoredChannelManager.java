/*
 * Keeps channel subscriptions keyed by channel id in a LinkedHashMap, whose insertion order is the
 * order the manager reports. Reads and mutations lock on the instance. After a mutation that
 * changes the map, changed runs outside the lock: it writes a snapshot through the Store and then
 * runs the change listener. Calls that change nothing (an unknown id, the same subscribed flag)
 * return early and neither save nor notify.
 */
package com.obdaro.mlndata.channels.managers;

import com.obdaro.mlndata.channels.ChannelManager;
import com.obdaro.mlndata.channels.ChannelSubscription;
import com.obdaro.mlndata.channels.ContentChannel;
import com.google.common.collect.ImmutableList;

import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * A {@link ChannelManager.Mutable} that keeps its subscriptions in order, saves every change through
 * its store and then tells its change listener (the {@link com.obdaro.mlndata.channels.PushManager},
 * which sends the new state to the push server).
 */
public class StoredChannelManager<T extends ContentChannel> implements ChannelManager.Mutable<T> {

    /** Saves the manager's subscriptions after a change. */
    public interface Store<T extends ContentChannel> {
        void save(List<ChannelSubscription<T>> subscriptions);
    }

    /**
     * Keyed by channel id, so one id appears at most once. A put on an existing key replaces the
     * value but keeps the key's original position.
     */
    private final LinkedHashMap<String, ChannelSubscription<T>> subscriptions = new LinkedHashMap<>();
    private final Store<T> store;
    @Nullable
    private Runnable changeListener;

    /**
     * Duplicate ids in the initial list collapse into one entry, holding the last value at the
     * first position.
     */
    StoredChannelManager(List<ChannelSubscription<T>> initial, Store<T> store) {
        for (ChannelSubscription<T> subscription : initial) {
            subscriptions.put(subscription.getChannel().getChannelId(), subscription);
        }
        this.store = store;
    }

    public void setChangeListener(@Nullable Runnable changeListener) {
        this.changeListener = changeListener;
    }

    @Override
    public synchronized List<ChannelSubscription<T>> getAllSubscriptions() {
        return ImmutableList.copyOf(subscriptions.values());
    }

    @Override
    public synchronized boolean isTrackingChannel(String channelId) {
        return subscriptions.containsKey(channelId);
    }

    @Override
    @Nullable
    public synchronized ChannelSubscription<T> getSubscription(String channelId) {
        return subscriptions.get(channelId);
    }

    /**
     * Always saves and notifies, even when the same channel and flag are already present. An id
     * that is already tracked keeps its place instead of moving to the end.
     */
    @Override
    public void addChannel(T channel, boolean subscribed) {
        synchronized (this) {
            subscriptions.put(channel.getChannelId(), new ChannelSubscription<>(channel, subscribed));
        }
        changed();
    }

    @Override
    public void setSubscribed(String channelId, boolean subscribed) {
        synchronized (this) {
            ChannelSubscription<T> current = subscriptions.get(channelId);
            // An unknown id, or a flag equal to the current one, leaves without saving or calling
            // the listener.
            if (current == null || current.isSubscribed() == subscribed) {
                return;
            }
            subscriptions.put(channelId, new ChannelSubscription<>(current.getChannel(), subscribed));
        }
        changed();
    }

    @Override
    public void removeChannel(String channelId) {
        synchronized (this) {
            if (subscriptions.remove(channelId) == null) {
                return;
            }
        }
        changed();
    }

    @Override
    public void moveChannel(String channelId, int toIndex) {
        synchronized (this) {
            ChannelSubscription<T> moved = subscriptions.get(channelId);
            if (moved == null) {
                return;
            }
            // A LinkedHashMap cannot reorder in place, so the order is rebuilt in a list and the
            // map is refilled from it.
            List<ChannelSubscription<T>> order = new ArrayList<>(subscriptions.values());
            order.remove(moved);
            // The index is clamped to 0..size once the moved entry is removed. For example, with
            // four channels, moving the first to 10 puts it last at index 3, and moving any
            // channel to -2 puts it first.
            order.add(Math.max(0, Math.min(toIndex, order.size())), moved);
            subscriptions.clear();
            for (ChannelSubscription<T> subscription : order) {
                subscriptions.put(subscription.getChannel().getChannelId(), subscription);
            }
        }
        changed();
    }

    /** The ids of the subscribed channels, in order. */
    public synchronized List<String> getSubscribedIds() {
        // Returns a new mutable list on each call, in map order, leaving out unsubscribed
        // channels.
        List<String> ids = new ArrayList<>();
        for (ChannelSubscription<T> subscription : subscriptions.values()) {
            if (subscription.isSubscribed()) {
                ids.add(subscription.getChannel().getChannelId());
            }
        }
        return ids;
    }

    /**
     * getAllSubscriptions hands the store an immutable copy taken under the lock. The listener is
     * read once into a local, so a concurrent setChangeListener(null) cannot cause a null call
     * between the check and run.
     */
    private void changed() {
        store.save(getAllSubscriptions());
        Runnable listener = changeListener;
        if (listener != null) {
            listener.run();
        }
    }
}
