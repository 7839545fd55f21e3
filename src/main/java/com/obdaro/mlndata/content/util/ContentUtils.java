/*
 * Finds subcategories by category id and subcategory id through a Guava Function that can be
 * applied to each category of a list.
 */
package com.obdaro.mlndata.content.util;

import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;

/** Lookups in the content structure. */
public enum ContentUtils {
    ;

    /**
     * For a category with the given id, its subcategories with the given id; for any other
     * category, none.
     */
    public static Function<Category, Iterable<Subcategory>> getSubcategoryItr(final String catId, final String subcatId) {
        // When applied to each category and concatenated, this yields only the subcategories with
        // id subcatId under the category with id catId. For categories "news" and "weather" with
        // catId "news", only "news" contributes.
        return new Function<Category, Iterable<Subcategory>>() {
            @Override
            public Iterable<Subcategory> apply(Category category) {
                // catId must not be null, or the first non-null category throws
                // NullPointerException.
                if (category == null || !catId.equals(category.getId())) {
                    return ImmutableList.of();
                }
                // The filter is lazy: the returned iterable filters the category's subcategories
                // again on every iteration. A subcategory with a null id never matches, because
                // equals is called on subcatId.
                return FluentIterable.from(Categories.TO_SUBCATS.apply(category))
                        .filter(new Predicate<Subcategory>() {
                            @Override
                            public boolean apply(Subcategory subcategory) {
                                return subcatId.equals(subcategory.getId());
                            }
                        });
            }
        };
    }
}
