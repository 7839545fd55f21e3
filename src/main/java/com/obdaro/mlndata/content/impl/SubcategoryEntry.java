/*
 * Holds one subcategory as an index's JSON describes it, acting both as a navigation node and as
 * the feed set of its articles. Its type stays a raw string and is mapped to SubcategoryType on
 * each read, so a name the enum lacks becomes UNKNOWN instead of failing. The parent is transient
 * and is set in this class only by copyFor, which BaseCategory and CategoryEntry call when they
 * re-parent subcategories.
 */
package com.obdaro.mlndata.content.impl;

import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.SubcategoryType;
import com.obdaro.mlndata.content.data.PushInfo;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;

import java.util.List;

/** A subcategory as the content and image indexes describe it. */
public class SubcategoryEntry implements Subcategory {
    private String id;
    private String name;
    private String type;
    private boolean live;
    private String imageUrl;
    private String url;
    private List<String> paths;
    private PushInfo pushInfo;
    private transient Category parent;

    /** A copy under another parent, with the image of the image index when it has one. */
    SubcategoryEntry copyFor(Category parent, String imageUrl) {
        SubcategoryEntry copy = new SubcategoryEntry();
        copy.id = id;
        copy.name = name;
        copy.type = type;
        copy.live = live;
        // A null imageUrl keeps this entry's own picture, so a subcategory the image index does
        // not list still shows its content-index picture.
        copy.imageUrl = imageUrl != null ? imageUrl : this.imageUrl;
        copy.url = url;
        // The paths list and the push info are shared with the original, not copied.
        copy.paths = paths;
        copy.pushInfo = pushInfo;
        copy.parent = parent;
        return copy;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isLive() {
        return live;
    }

    @Override
    public String getImageUrl() {
        return imageUrl;
    }

    @Override
    public SubcategoryType getSubcategoryType() {
        // Matching ignores case, so "web_view" and "WEB_VIEW" both give WEB_VIEW. A null or
        // unmatched name gives UNKNOWN.
        return SubcategoryType.getType(type);
    }

    @Override
    public Category getParent() {
        return parent;
    }

    @Override
    public List<String> getPaths() {
        return paths == null ? ImmutableList.<String>of() : ImmutableList.copyOf(paths);
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public PushInfo getPushInfo() {
        return pushInfo;
    }

    @Override
    public Iterable<String> get() {
        return getPaths();
    }

    @Override
    public String getHashCodeForSet() {
        // Joins a fresh copy of the paths with '|'. For example, paths "a" and "b" give "a|b", the
        // same key FeedPathContainer builds for those paths.
        return Joiner.on('|').join(getPaths());
    }
}
