/*
 * Builds the topics once from the content's categories and their subcategories, in content order,
 * into an immutable list. Lookups by channel id are linear scans over that list, and iteration
 * follows the same order.
 */
package com.obdaro.mlndata.channels.topics;

import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.ContentRetriever;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.SubcategoryType;
import com.obdaro.mlndata.content.data.PushInfo;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import org.jetbrains.annotations.Nullable;

import java.util.Iterator;
import java.util.List;

/** The news topics of an app's content: one per PUSH subcategory that names a push channel. */
public class TopicChannels implements Iterable<TopicChannel> {
    private final List<TopicChannel> channels;

    private TopicChannels(List<TopicChannel> channels) {
        this.channels = channels;
    }

    public static TopicChannels fromContent(ContentRetriever content) {
        ImmutableList.Builder<TopicChannel> builder = ImmutableList.builder();
        for (Category category : content.getCategories()) {
            for (Subcategory subcategory : category.getSubcategories()) {
                PushInfo pushInfo = subcategory.getPushInfo();
                // Skips subcategories that are not PUSH, have no push info, or have a null or
                // empty channel id. For the rest, the uri is built from the category and
                // subcategory ids.
                if (subcategory.getSubcategoryType() != SubcategoryType.PUSH || pushInfo == null
                        || Strings.isNullOrEmpty(pushInfo.getChannelId())) {
                    continue;
                }
                builder.add(new TopicChannel(pushInfo.getChannelId(), subcategory.getName(),
                        "mln://local/nav/" + category.getId() + "/" + subcategory.getId()));
            }
        }
        return new TopicChannels(builder.build());
    }

    /** Whether a topic with the channel's id is in the content. */
    public boolean contains(TopicChannel channel) {
        // Matches by id rather than by reference, so a TopicChannel built elsewhere with a
        // matching id counts as contained.
        return get(channel.getId()) != null;
    }

    @Nullable
    public TopicChannel get(String channelId) {
        // Returns the first match. If two subcategories share a channel id, both are iterated, but
        // get only ever returns the earlier one.
        for (TopicChannel channel : channels) {
            if (channel.getId().equals(channelId)) {
                return channel;
            }
        }
        return null;
    }

    @Override
    public Iterator<TopicChannel> iterator() {
        return channels.iterator();
    }
}
