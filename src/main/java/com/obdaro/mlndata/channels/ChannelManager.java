package com.obdaro.mlndata.channels;

import org.jetbrains.annotations.Nullable;

import java.util.List;

/** The channels of one type that the device tracks, in display order, with their subscriptions. */
public interface ChannelManager<T extends ContentChannel> {
    /**
     * The copy is in display order.
     */
    List<ChannelSubscription<T>> getAllSubscriptions();

    boolean isTrackingChannel(String channelId);

    /**
     * Null when the id is not tracked.
     */
    @Nullable
    ChannelSubscription<T> getSubscription(String channelId);

    /** A manager whose channels and subscriptions the user can change. */
    interface Mutable<T extends ContentChannel> extends ChannelManager<T> {
        /** Tracks the channel (replacing a tracked one with the same id) with the given subscription. */
        void addChannel(T channel, boolean subscribed);

        /** Changes the subscription of a tracked channel; an untracked id is ignored. */
        void setSubscribed(String channelId, boolean subscribed);

        /** Stops tracking the channel (and so its pushes); an untracked id is ignored. */
        void removeChannel(String channelId);

        /** Moves a tracked channel to the given place in the order; an untracked id is ignored. */
        void moveChannel(String channelId, int toIndex);
    }
}
