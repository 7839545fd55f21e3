package com.obdaro.mlndata.content.impl;

import com.google.common.base.Objects;

import java.io.Serializable;

/** An image, video or audio item of an article. */
public class MediaItem implements Serializable {
    /**
     * By default Gson maps type names to these constants by name, and a name not listed here reads
     * as null.
     */
    public enum MediaType {
        IMAGE, VIDEO, AUDIO
    }

    private MediaType type;
    private int order;
    private MediaEntry entry;

    public MediaType getType() {
        return type;
    }

    /** The item's place among the article's media. */
    public int getOrder() {
        return order;
    }

    public MediaEntry getEntry() {
        return entry;
    }

    /** The number of files behind the item: none when the feed gave no entry. */
    public int size() {
        return entry == null ? 0 : 1;
    }

    /** Items are equal when they have the same type, place and file. */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MediaItem)) {
            return false;
        }
        MediaItem other = (MediaItem) o;
        // Items with the same URL but different captions are equal. So are two entry-less items
        // with the same type and order.
        return type == other.type && order == other.order
                && Objects.equal(entry == null ? null : entry.getUrl(),
                                 other.entry == null ? null : other.entry.getUrl());
    }

    @Override
    public int hashCode() {
        // The hash uses the same three values as equals, which keeps the two consistent.
        return Objects.hashCode(type, order, entry == null ? null : entry.getUrl());
    }
}
