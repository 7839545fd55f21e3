package com.obdaro.mlndata.content;

/** A node of an app's navigation: a category or a subcategory. */
public interface ContentStructureElement {
    /**
     * BaseCategory pairs subcategories of the two indexes by this id.
     */
    String getId();

    String getName();

    boolean isLive();

    String getImageUrl();
}
