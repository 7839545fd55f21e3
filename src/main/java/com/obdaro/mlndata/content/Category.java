/*
 * Declares the top level of an app's navigation. Each category has an int type from the constants
 * below, a list of device types and its subcategories.
 */
package com.obdaro.mlndata.content;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

public interface Category extends ContentStructureElement {
    int UNKNOWN = 0;
    int NEWS = 1;
    int WEATHER = 2;
    int TRAFFIC = 3;
    int VIDEO = 4;
    int WEB = 5;

    /**
     * SOURCE retention means the annotation only guides lint checks on int values and is gone at
     * runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({UNKNOWN, NEWS, WEATHER, TRAFFIC, VIDEO, WEB})
    @interface CategoryType {}

    @CategoryType
    int getType();

    /** The device types the category is meant for; empty for all. */
    List<String> getDeviceTypes();

    List<Subcategory> getSubcategories();
}
