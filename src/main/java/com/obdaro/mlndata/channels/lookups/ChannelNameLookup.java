package com.obdaro.mlndata.channels.lookups;

import com.obdaro.mlndata.channels.ContentChannel;

import rx.Observable;

/** Finds the channels whose name (or postal code) matches a search text. */
public interface ChannelNameLookup<T extends ContentChannel> {
    /**
     * Each matching channel is emitted as its own item.
     */
    Observable<T> lookupChannelByName(String name);
}
