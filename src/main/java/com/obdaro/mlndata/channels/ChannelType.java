package com.obdaro.mlndata.channels;

/** The kind of push audience a channel is: a news topic or a weather location. */
public enum ChannelType {
    /**
     * TopicChannel always reports TOPIC.
     */
    TOPIC,
    WEATHER
}
