package com.obdaro.android.tools.data;

import com.google.common.base.Charsets;
import com.google.common.hash.Hashing;

public enum StringUtils {
    ;

    /** The SHA-1 of the text's UTF-8 bytes, as lower-case hex. */
    @SuppressWarnings("deprecation")
    public static String sha1(String text) {
        // Guava deprecates sha1, hence the suppression. The result is always 40 hex characters.
        return Hashing.sha1().hashString(text, Charsets.UTF_8).toString();
    }
}
