package com.obdaro.mlndata.channels.lookups;

import com.obdaro.mlndata.channels.ContentChannel;

import rx.Observable;

/** Finds the channels that serve a location, nearest first. */
public interface ChannelGeoLookup<T extends ContentChannel> {
    /**
     * The first item emitted is the nearest channel.
     */
    Observable<T> lookupChannelByGeo(double latitude, double longitude);
}
