/*
 * Holds one category as an index's JSON describes it. The fields have no setters and are filled
 * only from that JSON or by withSubcategories. The getters return empty lists in place of absent
 * ones. withSubcategories builds a trimmed copy, which lets CategoryConverter drop subcategories
 * without changing the entry it read.
 */
package com.obdaro.mlndata.content.impl;

import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;
import com.google.common.collect.ImmutableList;

import java.util.List;

/** A category as the content and image indexes describe it. */
public class CategoryEntry implements Category {
    private String id;
    private String name;
    private int type;
    private boolean live;
    private String imageUrl;
    private List<String> deviceTypes;
    private List<SubcategoryEntry> subcategories;

    /** A copy that holds only the given subcategories, each under the copy. */
    public Category withSubcategories(List<Subcategory> kept) {
        CategoryEntry copy = new CategoryEntry();
        copy.id = id;
        copy.name = name;
        copy.type = type;
        copy.live = live;
        copy.imageUrl = imageUrl;
        // The device type list is shared with the original, not copied.
        copy.deviceTypes = deviceTypes;
        ImmutableList.Builder<SubcategoryEntry> subs = ImmutableList.builder();
        for (Subcategory subcategory : kept) {
            // Each kept subcategory is given the copy as its parent. The null image argument keeps
            // the subcategory's own picture. The cast requires SubcategoryEntry instances.
            subs.add(((SubcategoryEntry) subcategory).copyFor(copy, null));
        }
        copy.subcategories = subs.build();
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
    public int getType() {
        return type;
    }

    @Override
    public List<String> getDeviceTypes() {
        return deviceTypes == null ? ImmutableList.<String>of() : deviceTypes;
    }

    @Override
    public List<Subcategory> getSubcategories() {
        // Every call builds a new immutable list, so callers cannot change the entry's own list.
        // With ten subcategories, each call copies ten references.
        return subcategories == null ? ImmutableList.<Subcategory>of() : ImmutableList.<Subcategory>copyOf(subcategories);
    }
}
