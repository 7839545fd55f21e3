package com.obdaro.mlndata.channels;

/** A channel tracked by a {@link ChannelManager} and whether the user receives its pushes. */
public class ChannelSubscription<T extends ContentChannel> {
    /**
     * Immutable: a changed subscription is stored as a new instance.
     */
    private final T channel;
    private final boolean subscribed;

    public ChannelSubscription(T channel, boolean subscribed) {
        this.channel = channel;
        this.subscribed = subscribed;
    }

    public T getChannel() {
        return channel;
    }

    public boolean isSubscribed() {
        return subscribed;
    }
}
