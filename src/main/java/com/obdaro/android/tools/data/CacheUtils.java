package com.obdaro.android.tools.data;

import android.content.Context;

import java.io.File;

/**
 * An enum with no constants holds only static helpers and cannot be instantiated.
 */
public enum CacheUtils {
    ;

    /** A named folder in the app's cache, made when missing. */
    public static File getCacheDir(Context context, String name) {
        File dir = new File(context.getCacheDir(), name);
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        return dir;
    }
}
