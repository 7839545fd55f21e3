package com.obdaro.mlndata.content;

import com.obdaro.mlndata.content.warden.ContentWarden;

import java.util.List;

import rx.Observable;

/** Reads an app's categories and the articles of their feeds. */
public interface ContentRetriever {
    /**
     * TopicChannels builds its topics from this list in its order.
     */
    List<Category> getCategories();

    Observable<Article> getContent(FeedPathProvider provider);

    Observable<Article> getContent(FeedPathProvider provider, ContentWarden.CachePolicy policy);

    Observable<Article> getContentIfNewer(FeedPathProvider provider, Iterable<Article> articles);
}
