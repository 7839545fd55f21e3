package com.obdaro.mlndata.content;

/** What a subcategory page shows; its name is the type's name in the content index. */
public enum SubcategoryType {
    ARTICLE,
    ARTICLE_STREAM,
    WEB_VIEW,
    TRAFFIC,
    RADAR,
    WEATHER,
    VIDEO,
    PUSH,
    UNKNOWN;

    /**
     * The match ignores case. A null or unknown name gives UNKNOWN, never null.
     */
    public static SubcategoryType getType(String name) {
        for (SubcategoryType type : values()) {
            if (type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
