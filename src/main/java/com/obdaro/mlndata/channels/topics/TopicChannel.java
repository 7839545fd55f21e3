package com.obdaro.mlndata.channels.topics;

import com.obdaro.mlndata.channels.ChannelType;
import com.obdaro.mlndata.channels.ContentChannel;

import org.jetbrains.annotations.Nullable;

/**
 * A news topic. Topics come from the app's PUSH subcategories and carry the mln:// uri of that
 * subcategory; the main topic (all news alerts) has no content uri.
 */
public class TopicChannel implements ContentChannel {
    private final String id;
    @Nullable
    private final String name;
    @Nullable
    private final String contentUri;

    /**
     * The main topic is built with a null name and a null content uri.
     */
    public TopicChannel(String id, @Nullable String name, @Nullable String contentUri) {
        this.id = id;
        this.name = name;
        this.contentUri = contentUri;
    }

    public String getId() {
        return id;
    }

    @Override
    public String getChannelId() {
        return id;
    }

    @Override
    @Nullable
    public String getName() {
        return name;
    }

    /** Topics always take pushes. */
    @Override
    public boolean isPushEnabled() {
        // Topics therefore never report DISABLED through this flag.
        return true;
    }

    @Override
    public ChannelType getType() {
        return ChannelType.TOPIC;
    }

    /** The mln://local/nav/{categoryId}/{subcategoryId} uri of the topic's content, or null. */
    @Nullable
    public String contentUri() {
        return contentUri;
    }
}
