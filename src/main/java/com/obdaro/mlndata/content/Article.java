package com.obdaro.mlndata.content;

import com.obdaro.mlndata.content.data.PushInfo;
import com.obdaro.mlndata.content.impl.MediaItem;
import com.obdaro.mlndata.content.impl.Shareable;
import com.obdaro.mlndata.content.util.Articles;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Set;

/** One article of a feed, as the content server sends it. */
public class Article implements Comparable<Article>, Shareable {
    private String guid;
    private String title;
    private String author;
    private String link;
    /**
     * pubEpoch is a Long, so an article without a date reads as null, and unboxing it throws.
     */
    private Long pubEpoch;
    private String endDisplay;
    private int priority;
    private int order;
    private boolean pointer;
    private String htmlContent;
    private String nativeContent;
    private List<MediaItem> media;
    private PushInfo pushInfo;
    /**
     * Gson skips transient fields by default, so these never come from or go into the feed JSON.
     * Only setSource fills them.
     */
    private transient String sourcePath;
    private transient String sourceVersion;
    private transient String rawJson;

    public String getGuid() {
        return guid;
    }

    public String getTitle() {
        return title;
    }

    public String getAuthor() {
        return author;
    }

    public String getLink() {
        return link;
    }

    public Long getPubEpoch() {
        return pubEpoch;
    }

    public String getEndDisplay() {
        return endDisplay;
    }

    public int getPriority() {
        return priority;
    }

    public int getOrder() {
        return order;
    }

    /** A pointer article only points at content shown elsewhere. */
    public boolean isPointer() {
        return pointer;
    }

    public String getHtmlContent() {
        return htmlContent;
    }

    /** HTML for a native article view (title and byline above it); absent in most feeds. */
    public String getNativeContent() {
        return nativeContent;
    }

    public PushInfo getPushInfo() {
        return pushInfo;
    }

    public List<MediaItem> getMedia() {
        // This never returns null: a feed without "media" gives an empty list.
        return media == null ? ImmutableList.<MediaItem>of() : media;
    }

    public List<MediaItem> getMedia(MediaItem.MediaType... types) {
        // With no types the result is empty. A null type makes copyOf throw NullPointerException.
        final Set<MediaItem.MediaType> typeSet = ImmutableSet.copyOf(types);
        ImmutableList.Builder<MediaItem> matching = ImmutableList.builder();
        for (MediaItem item : getMedia()) {
            // Items with a null type never match. Matches keep the feed's order.
            if (typeSet.contains(item.getType())) {
                matching.add(item);
            }
        }
        return matching.build();
    }

    /** The url of the article's first image, or null when it has none. */
    public String getThumbnailImage() {
        // Image items without an entry or URL are skipped, so the first usable image wins, not the
        // first one listed.
        for (MediaItem item : getMedia(MediaItem.MediaType.IMAGE)) {
            if (item.getEntry() != null && item.getEntry().getUrl() != null) {
                return item.getEntry().getUrl();
            }
        }
        return null;
    }

    public boolean hasImage() {
        // Image items count even without an entry or URL, so this can be true while
        // getThumbnailImage returns null.
        return !getMedia(MediaItem.MediaType.IMAGE).isEmpty();
    }

    public boolean hasVideoMedia() {
        return !getMedia(MediaItem.MediaType.VIDEO).isEmpty();
    }

    /**
     * The type of the article's first media item that the viewers know; image when it has no
     * media.
     */
    public MediaItem.MediaType getPrimaryMediaType() {
        // Items with no type are skipped, so media holding only such items also yields IMAGE.
        for (MediaItem item : getMedia()) {
            if (item.getType() != null) {
                return item.getType();
            }
        }
        return MediaItem.MediaType.IMAGE;
    }

    @Override
    public String getShareLink() {
        return link;
    }

    @Override
    public String getShareTitle() {
        return title;
    }

    /** The feed that the article came from. */
    public String getSourcePath() {
        return sourcePath;
    }

    /** The version of that feed when the article was read. */
    public String getSourceVersion() {
        return sourceVersion;
    }

    /** The article's JSON as the feed held it. */
    public String getRawJson() {
        return rawJson;
    }

    /**
     * The three values are set together and replace any earlier source.
     */
    public void setSource(String sourcePath, String sourceVersion, String rawJson) {
        this.sourcePath = sourcePath;
        this.sourceVersion = sourceVersion;
        this.rawJson = rawJson;
    }

    @Override
    public int compareTo(Article other) {
        return Articles.compare(this, other);
    }
}
