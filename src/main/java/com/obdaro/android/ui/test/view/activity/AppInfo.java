/*
 * Serializable holder for one tester app entry, filled by Gson reflection from a gzip-compressed
 * UTF-8 JSON array and handed out as an immutable list.
 */
package com.obdaro.android.ui.test.view.activity;

import com.obdaro.mlndata.network.util.OkUtil;
import com.google.common.collect.ImmutableList;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.GZIPInputStream;

/** An app that a tester may load, from the tester app list (a gzip JSON array of {id, name}). */
public class AppInfo implements Serializable {
    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public static List<AppInfo> parseList(InputStream inputStream) {
        // Closing the reader also closes the gzip stream and the caller's stream.
        try (Reader reader = new InputStreamReader(new GZIPInputStream(new BufferedInputStream(inputStream)),
                StandardCharsets.UTF_8)) {
            return ImmutableList.copyOf(OkUtil.gson().fromJson(reader, AppInfo[].class));
        } catch (IOException e) {
            // Read failures, including input that is not gzip data, are rethrown unchecked.
            throw new RuntimeException("Unable to read the tester app list", e);
        }
    }
}
