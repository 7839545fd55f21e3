package com.obdaro.android.mln.session.events.view;

import org.threeten.bp.Instant;

/**
 * A video was viewed.
 */
public class VideoViewEvent extends ViewEvent {
    private final String mCategoryName;
    private final String mSubcategoryName;
    private final String mVideoId;

    public VideoViewEvent(final Instant timestamp, final String categoryName, final String subcategoryName, final String videoId) {
        // Every instance is recorded under the fixed screen name "video_screen".
        super(timestamp, "video_screen");
        mCategoryName = categoryName;
        mSubcategoryName = subcategoryName;
        mVideoId = videoId;
    }

    @Override
    protected String describe() {
        // This text replaces the base description, so the screen name is not in it. Null fields
        // print as "null".
        return "categoryName=" + mCategoryName + ", " + "subcategoryName=" + mSubcategoryName + ", " + "videoId=" + mVideoId;
    }
}
