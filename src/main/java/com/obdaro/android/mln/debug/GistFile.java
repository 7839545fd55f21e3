package com.obdaro.android.mln.debug;

/** One file of a gist (GitHub API: files.NAME.{filename, content}). */
public class GistFile {
    /**
     * These are only set and serialized; nothing here reads them.
     */
    private String filename;
    private String content;

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
