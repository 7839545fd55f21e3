/*
 * Joins one category from the content index with its match from the image index. The constructor
 * copies each content subcategory with this object as its parent, taking the picture of the image
 * subcategory that has the same id. Every property except the picture and the subcategories is
 * read from the content category on each call.
 */
package com.obdaro.mlndata.content.impl;

import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * A category of the content index joined with the same category of the image index: the content
 * index gives the structure, the image index the images of the category and its subcategories.
 */
public class BaseCategory implements Category {
    private final Category content;
    private final String imageUrl;
    private final List<Subcategory> subcategories;

    public BaseCategory(Category content, Category image) {
        this.content = content;
        this.imageUrl = image.getImageUrl() != null ? image.getImageUrl() : content.getImageUrl();
        ImmutableList.Builder<Subcategory> subs = ImmutableList.builder();
        for (Subcategory subcategory : content.getSubcategories()) {
            String subImage = null;
            for (Subcategory imageSub : image.getSubcategories()) {
                // There is no break, so if several image subcategories share an id, the last
                // match's picture is used. An image subcategory with a null id never matches.
                if (imageSub.getId() != null && imageSub.getId().equals(subcategory.getId())) {
                    subImage = imageSub.getImageUrl();
                }
            }
            // The cast requires every content subcategory to be a SubcategoryEntry. When subImage
            // stays null, copyFor keeps the content subcategory's own picture.
            subs.add(((SubcategoryEntry) subcategory).copyFor(this, subImage));
        }
        this.subcategories = subs.build();
    }

    @Override
    public String getId() {
        return content.getId();
    }

    @Override
    public String getName() {
        return content.getName();
    }

    @Override
    public boolean isLive() {
        return content.isLive();
    }

    @Override
    public String getImageUrl() {
        return imageUrl;
    }

    @Override
    public int getType() {
        return content.getType();
    }

    @Override
    public List<String> getDeviceTypes() {
        return content.getDeviceTypes();
    }

    @Override
    public List<Subcategory> getSubcategories() {
        return subcategories;
    }
}
