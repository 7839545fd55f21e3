package com.obdaro.android.mln.session.events.generic;

import com.obdaro.android.mln.session.events.Event;
import com.obdaro.mlndata.content.impl.MediaItem;
import org.threeten.bp.Instant;

/**
 * An image, video or audio item was opened.
 */
public class MediaViewEvent extends Event {
    private final String mContentId;
    private final String mContentType;
    private final String mContentTitle;
    private final String mContentSource;
    private final MediaItem.MediaType mMediaType;

    public MediaViewEvent(final Instant timestamp, final String contentId, final String contentType, final String contentTitle, final String contentSource, final MediaItem.MediaType mediaType) {
        super(timestamp);
        mContentId = contentId;
        mContentType = contentType;
        mContentTitle = contentTitle;
        mContentSource = contentSource;
        mMediaType = mediaType;
    }

    @Override
    protected String describe() {
        return "contentId=" + mContentId + ", " + "contentType=" + mContentType + ", " + "contentTitle=" + mContentTitle + ", " + "contentSource=" + mContentSource + ", " + "mediaType=" + mMediaType;
    }
}
