package com.obdaro.mlndata.content;

import com.obdaro.mlndata.content.warden.CategoryConverter;

import rx.Observable;

/** Where an app's settings, category indexes and article feeds are read from. */
public interface ContentSource {
    Observable<AppSetting> getSettings(String url);

    /** The categories of an index, through the source's own converter. */
    Observable<Category> getCategories(String url);

    /**
     * Here the caller picks the converter instead of the source's own.
     */
    Observable<Category> getCategories(String url, CategoryConverter converter);

    Observable<Article> getContent(String path);
}
