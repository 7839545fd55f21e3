package com.obdaro.mlndata.content;

/** Content that can be shared as a title and a link. */
public interface Shareable {
    String getShareLink();

    String getShareTitle();
}
