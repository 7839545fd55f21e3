package com.obdaro.android.tools.data;

import com.google.gson.Gson;

/**
 * Shared data helpers: the app's Gson instance and version comparison against the running app.
 */
public class DataUtils {

    /**
     * The running app's version, as in the version name "v5.12.12(v5.12.12)".
     */
    private static final String CURRENT_APP_VERSION = "v5.12.12";

    /**
     * Gson keeps no per-call state, so one instance is shared by all callers.
     */
    private static final Gson GSON = new Gson();

    private DataUtils() {
    }

    public static Gson gson() {
        return GSON;
    }

    /**
     * Compares a version such as "5.9" or "v5.12.12" with the running app's version, part by part
     * as numbers; missing parts count as 0. Negative when the given version is older, 0 when equal,
     * positive when newer.
     */
    public static int compareToCurrentAppVersion(final String version) {
        final int[] given = parseVersion(version);
        final int[] current = parseVersion(CURRENT_APP_VERSION);
        final int length = Math.max(given.length, current.length);
        for (int i = 0; i < length; i++) {
            final int a = i < given.length ? given[i] : 0;
            final int b = i < current.length ? current[i] : 0;
            if (a != b) {
                // For example, "5.9" against "v5.12.12" compares [5, 9] with [5, 12, 12]; 9 < 12,
                // so the result is -1.
                return a < b ? -1 : 1;
            }
        }
        return 0;
    }

    /**
     * The dot-separated numbers of a version; a leading "v" and anything after the numbers (such as
     * "(v5.12.12)" or "-dev") are ignored.
     */
    private static int[] parseVersion(final String version) {
        // version must not be null.
        String numbers = version.trim();
        if (numbers.startsWith("v") || numbers.startsWith("V")) {
            numbers = numbers.substring(1);
        }
        int end = 0;
        while (end < numbers.length()
                && (Character.isDigit(numbers.charAt(end)) || numbers.charAt(end) == '.')) {
            end++;
        }
        // Text with no leading numbers, such as "dev", gives [0].
        final String[] parts = numbers.substring(0, end).split("\\.");
        final int[] result = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            // Empty parts, as in "5..1", count as 0. A part beyond int range makes parseInt throw.
            result[i] = parts[i].isEmpty() ? 0 : Integer.parseInt(parts[i]);
        }
        return result;
    }
}
