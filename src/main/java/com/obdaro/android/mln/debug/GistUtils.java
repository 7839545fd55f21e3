/*
 * Debug helper that uploads text as a public anonymous gist to the GitHub gists API and returns
 * the page URL of the new gist. It builds a one-file gist keyed by the file name, posts it as
 * pretty-printed JSON, and on success reads html_url from the response.
 */
package com.obdaro.android.mln.debug;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.common.collect.ImmutableMap;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import timber.log.Timber;

public class GistUtils {

    private static final String GIST_POST_URL = "https://api.github.com/gists";

    public static String postGist(String description, String filename, String content) {
        Timber.d("Starting post");
        GistFile file = new GistFile();
        file.setFilename(filename);
        file.setContent(content);

        AnonymousGist gist = new AnonymousGist();
        gist.setDescription(description)
                .setFiles(ImmutableMap.<String, GistFile>of(filename, file))
                .setPublic(true);

        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        HttpRequest request = HttpRequest.post(GIST_POST_URL);
        request.send(gson.toJson(gist, AnonymousGist.class));
        // Any status below 400 counts as success, e.g. 201 Created; at 400 or above the status is
        // logged and null is returned.
        final int code = request.code();
        String htmlUrl = null;
        if (code < 400) {
            //Success
            GistResponse gistResponse = gson.fromJson(request.reader(), GistResponse.class);
            Timber.d("Post at: " + gistResponse.html_url);
            htmlUrl = gistResponse.html_url;
        } else {
            //Failure
            Timber.d("Status code: " + code);
        }
        return htmlUrl;
    }

    /**
     * Gson fills this field by matching the JSON key html_url to the field name, so the field must
     * keep that exact name.
     */
    private static class GistResponse {
        public String html_url;
    }
}
