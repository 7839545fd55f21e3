package com.obdaro.mlndata.content;

import com.obdaro.mlndata.content.data.PushInfo;

import java.util.List;

public interface Subcategory extends ContentStructureElement, FeedPathProvider {
    SubcategoryType getSubcategoryType();

    /**
     * BaseCategory and CategoryEntry.withSubcategories copy subcategories under a new category.
     */
    Category getParent();

    /** The article feeds of the subcategory. */
    List<String> getPaths();

    /** The page that a web, traffic or radar subcategory shows. */
    String getUrl();

    /**
     * This may be null. TopicChannels skips subcategories without it.
     */
    PushInfo getPushInfo();
}
