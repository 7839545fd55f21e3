/*
 * Holds the file behind one media item: its url, title, description, credit and video id. It is
 * Serializable, as the MediaItem holding it is.
 */
package com.obdaro.mlndata.content.impl;

import java.io.Serializable;

/** The file behind a media item, with its captions. */
public class MediaEntry implements Serializable {
    private String url;
    private String title;
    private String description;
    private String credit;
    private String videoId;

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getCredit() {
        return credit;
    }

    public String getVideoId() {
        return videoId;
    }
}
