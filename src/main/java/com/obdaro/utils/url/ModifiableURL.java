package com.obdaro.utils.url;

import com.google.common.base.Optional;

import javax.annotation.Nullable;

import okhttp3.HttpUrl;

/**
 * A web service URL whose placeholders (such as {@code _LATITUDE_} or {@code _AD_TYPE_ID_}) are
 * replaced by values one at a time before the URL is requested.
 */
public class ModifiableURL {

    private String mUrl;

    private ModifiableURL(String url) {
        mUrl = url;
    }

    /**
     * Null when the text is not an http or https URL.
     */
    @Nullable
    public static ModifiableURL parse(@Nullable String url) {
        // HttpUrl.parse accepts only http and https, so other schemes and malformed text give
        // null.
        if (url == null || HttpUrl.parse(url) == null) {
            return null;
        }
        // The text is kept as given, not as HttpUrl would rewrite it, so placeholders stay as
        // written.
        return new ModifiableURL(url);
    }

    /**
     * Absent when the text is not an http or https URL.
     */
    public static Optional<ModifiableURL> tryParse(@Nullable String url) {
        return Optional.fromNullable(parse(url));
    }

    /**
     * Appends a query parameter, its value encoded.
     */
    public void addParam(String name, String value) {
        // Goes through HttpUrl, so the whole URL comes back in HttpUrl's encoded form.
        mUrl = HttpUrl.parse(mUrl).newBuilder().addQueryParameter(name, value).build().toString();
    }

    /**
     * Replaces the first occurrence of the placeholder with the value; a URL without the
     * placeholder is left as it is.
     */
    public void replaceFirstMatchingValue(String placeholder, String value) {
        int index = mUrl.indexOf(placeholder);
        if (index >= 0) {
            // Example: _LATITUDE_ replaced by 40.7 in lat=_LATITUDE_ gives lat=40.7; the value is
            // inserted unencoded.
            mUrl = mUrl.substring(0, index) + value + mUrl.substring(index + placeholder.length());
        }
    }

    @Override
    public String toString() {
        return mUrl;
    }
}
