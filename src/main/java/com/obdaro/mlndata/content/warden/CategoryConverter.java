package com.obdaro.mlndata.content.warden;

import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.SubcategoryType;
import com.obdaro.mlndata.content.impl.CategoryEntry;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

/** Decides which categories and subcategories of a content index an app shows. */
public class CategoryConverter {
    /** Keeps everything. */
    public static final CategoryConverter DEFAULT_CONVERTER = new Builder().build();

    /**
     * Builder fields start false and null, so a plain build, as in DEFAULT_CONVERTER, turns every
     * filter off.
     */
    private final boolean filterDead;
    private final boolean filterEmpty;
    private final String deviceType;
    private final boolean filterUnknown;
    private final boolean filterUnsupportedRadar;

    private CategoryConverter(Builder builder) {
        filterDead = builder.filterDead;
        filterEmpty = builder.filterEmpty;
        deviceType = builder.deviceType;
        filterUnknown = builder.filterUnknown;
        filterUnsupportedRadar = builder.filterUnsupportedRadar;
    }

    /** The category with the subcategories that pass, or absent when the category itself is filtered. */
    public Optional<Category> convert(CategoryEntry category) {
        // Category checks run first, and a rejected category skips the subcategory loop. An empty
        // device-type list means the category suits every device.
        if ((filterDead && !category.isLive())
                || (filterUnknown && category.getType() == Category.UNKNOWN)
                || (deviceType != null && !category.getDeviceTypes().isEmpty()
                        && !category.getDeviceTypes().contains(deviceType))) {
            return Optional.absent();
        }
        ImmutableList.Builder<Subcategory> kept = ImmutableList.builder();
        for (Subcategory subcategory : category.getSubcategories()) {
            SubcategoryType type = subcategory.getSubcategoryType();
            // The device filter applies only to categories. Subcategories are judged by liveness
            // and type alone.
            if ((filterDead && !subcategory.isLive())
                    || (filterUnknown && type == SubcategoryType.UNKNOWN)
                    || (filterUnsupportedRadar && type == SubcategoryType.RADAR)) {
                continue;
            }
            kept.add(subcategory);
        }
        // The category is rebuilt from the kept list even when nothing was dropped.
        Category converted = category.withSubcategories(kept.build());
        // Checked after the subcategory filters, so a category whose subcategories were all
        // dropped is removed too.
        if (filterEmpty && converted.getSubcategories().isEmpty()) {
            return Optional.absent();
        }
        return Optional.of(converted);
    }

    public static class Builder {
        private boolean filterDead;
        private boolean filterEmpty;
        private String deviceType;
        private boolean filterUnknown;
        private boolean filterUnsupportedRadar;

        /** Drops categories and subcategories that are not live. */
        public Builder filterDead(boolean filter) {
            filterDead = filter;
            return this;
        }

        /** Drops categories left with no subcategories. */
        public Builder filterEmpty(boolean filter) {
            filterEmpty = filter;
            return this;
        }

        /** Drops categories meant only for other device types. */
        public Builder filterDeviceTypes(String deviceType) {
            // Null, the default, turns the device check off.
            this.deviceType = deviceType;
            return this;
        }

        /** Drops categories and subcategories of a type the app does not know. */
        public Builder filterUnknown(boolean filter) {
            filterUnknown = filter;
            return this;
        }

        /** Drops radar subcategories, which need Google Play Services. */
        public Builder filterUnsupportedRadar(boolean filter) {
            filterUnsupportedRadar = filter;
            return this;
        }

        public CategoryConverter build() {
            return new CategoryConverter(this);
        }
    }
}
