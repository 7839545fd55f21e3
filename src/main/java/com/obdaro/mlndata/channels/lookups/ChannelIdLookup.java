package com.obdaro.mlndata.channels.lookups;

import com.obdaro.mlndata.channels.ContentChannel;

import rx.Observable;

/** Finds a channel by its id. */
public interface ChannelIdLookup<T extends ContentChannel> {
    /**
     * ChannelManagerBuilder uses only the first item and keeps stored data on error.
     */
    Observable<T> lookupChannelById(String channelId);
}
