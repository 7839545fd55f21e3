package com.obdaro.mlndata.content.data;

/** The push channel that a subcategory's articles are announced on. */
public class PushInfo {
    /**
     * This is filled from JSON only. A missing or empty channelId keeps the subcategory out of
     * TopicChannels.
     */
    private String channelId;
    private String sourceName;

    public String getChannelId() {
        return channelId;
    }

    public String getSourceName() {
        return sourceName;
    }
}
