package com.obdaro.mlndata.content;

import com.google.common.base.Optional;

import rx.functions.Func1;

/** Reads an app's settings by key. */
public interface SettingRetriever {
    /**
     * A missing key comes back as absent, not null. Callers use orNull() to get null.
     */
    Optional<String> getSettingForKey(String key);

    <T> Optional<T> getSettingForKey(String key, Func1<String, T> mapper);
}
