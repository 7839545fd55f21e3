package com.obdaro.mlndata.content.impl;

import java.io.Serializable;

/** Content that can be shared as a title and a link. */
public interface Shareable {
    String getShareLink();

    String getShareTitle();

    /** What a share sends: the title and the link. */
    final class Share implements Serializable {
        private final String title;
        private final String link;

        /**
         * Both values are stored as given, with no check, so either may be null when read back.
         */
        public Share(String title, String link) {
            this.title = title;
            this.link = link;
        }

        public String getTitle() {
            return title;
        }

        public String getLink() {
            return link;
        }
    }
}
