package com.obdaro.mlndata.content.impl;

/** An image, video or audio item of an article. */
public class MediaItem {
    public enum MediaType {
        IMAGE, VIDEO, AUDIO
    }

    private MediaType type;
    private MediaEntry entry;

    public MediaType getType() {
        return type;
    }

    public MediaEntry getEntry() {
        return entry;
    }
}
