/*
 * Pairs a fixed list of feed paths with a push channel for content that belongs to no subcategory.
 */
package com.obdaro.mlndata.content.impl;

import com.obdaro.mlndata.content.FeedPathProvider;
import com.obdaro.mlndata.content.data.PushInfo;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;

/** A set of feeds that belongs to no subcategory of its own. */
public class FeedPathContainer implements FeedPathProvider {
    private final PushInfo pushInfo;
    private final ImmutableList<String> paths;

    public FeedPathContainer(PushInfo pushInfo, ImmutableList<String> paths) {
        this.pushInfo = pushInfo;
        this.paths = paths;
    }

    public PushInfo getPushInfo() {
        return pushInfo;
    }

    @Override
    public Iterable<String> get() {
        return paths;
    }

    @Override
    public String getHashCodeForSet() {
        // This key is built the same way as SubcategoryEntry's. Paths "a" and "b" give "a|b", so a
        // container and a subcategory with the same paths in the same order share a key. The same
        // paths in a different order give a different key.
        return Joiner.on('|').join(paths);
    }
}
