package com.obdaro.android.mln.debug;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

/** A gist posted without an account (GitHub API: description, public, files). */
public class AnonymousGist {
    private String description;
    /**
     * "public" is a Java keyword, so the field is named isPublic and mapped back to the JSON key.
     */
    @SerializedName("public")
    private boolean isPublic;
    /**
     * Keyed by file name, as the gist API expects.
     */
    private Map<String, GistFile> files;

    /**
     * Returns this so calls can be chained; setPublic does not.
     */
    public AnonymousGist setDescription(String description) {
        this.description = description;
        return this;
    }

    public AnonymousGist setFiles(Map<String, GistFile> files) {
        this.files = files;
        return this;
    }

    public void setPublic(boolean isPublic) {
        this.isPublic = isPublic;
    }
}
