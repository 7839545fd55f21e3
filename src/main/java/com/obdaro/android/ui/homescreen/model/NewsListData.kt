package com.obdaro.android.ui.homescreen.model

import com.obdaro.mlndata.content.impl.MediaItem

/** A home-screen section card: its hero header and its stories. */
class NewsListData(val header: Header, val stories: List<Story>) {

    /**
     * Every field may be null, so a header view must cope with no image, no type or no text.
     */
    class Header(val backgroundUrl: String?, val mediaType: MediaItem.MediaType?, val bodyText: String?)

    /**
     * Story fields are nullable like the header's.
     */
    class Story(val title: String?, val body: String?, val imageUrl: String?, val mediaType: MediaItem.MediaType?)
}
