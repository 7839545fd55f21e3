package com.obdaro.mlndata.channels;

/** A push audience that the device can subscribe to. */
public interface ContentChannel {
    ChannelType getType();

    String getChannelId();

    String getName();

    /**
     * Whether the channel can take pushes at all; topics always answer true.
     */
    boolean isPushEnabled();
}
