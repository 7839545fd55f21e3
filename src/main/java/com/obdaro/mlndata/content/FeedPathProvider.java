package com.obdaro.mlndata.content;

/** The article feeds that make up one set of content. */
public interface FeedPathProvider {
    /**
     * FeedPathContainer's key joins these paths in order, so the same feeds in another order give
     * another key.
     */
    Iterable<String> get();

    /** A key that is the same for every provider of the same feeds. */
    String getHashCodeForSet();
}
