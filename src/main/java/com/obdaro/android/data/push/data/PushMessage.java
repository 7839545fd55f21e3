/*
 * Parses a push's two JSON payloads with the shared Gson instance into holders built once in the
 * constructor and never changed afterwards. Content holds the display fields and Attributes the
 * routing and version fields, with the raw type string turned into a PushType only when read.
 */
package com.obdaro.android.data.push.data;

import com.obdaro.mlndata.network.util.OkUtil;
import com.google.common.base.Preconditions;

/**
 * A received push: its "message" JSON ({"title", "imageUrl"}) and its "attrs" JSON ({"channelId",
 * "type", "minVersion", "maxVersion", "sound", "url"}).
 */
public class PushMessage {
    private final Content content;
    private final Attributes attributes;

    /** Throws when either JSON is malformed or empty. */
    public PushMessage(String messageJson, String attrsJson) {
        // Gson returns null for empty input, which checkNotNull turns into a NullPointerException
        // with this message; malformed JSON fails inside Gson instead.
        this.content = Preconditions.checkNotNull(OkUtil.gson().fromJson(messageJson, Content.class), "Empty push message");
        this.attributes = Preconditions.checkNotNull(OkUtil.gson().fromJson(attrsJson, Attributes.class), "Empty push attributes");
    }

    public Content getContent() {
        return content;
    }

    public Attributes getAttributes() {
        return attributes;
    }

    public static class Content {
        private String title;
        private String imageUrl;

        public String getTitle() {
            return title;
        }

        public String getImageUrl() {
            return imageUrl;
        }
    }

    public static class Attributes {
        private String channelId;
        private String type;
        private String minVersion;
        private String maxVersion;
        private String sound;
        private String url;

        public String getChannelId() {
            return channelId;
        }

        /**
         * Parsed on each read, so a missing or unknown type is left to PushType.parse and never
         * fails construction.
         */
        public PushType getType() {
            return PushType.parse(type);
        }

        public String getMinVersion() {
            return minVersion;
        }

        public String getMaxVersion() {
            return maxVersion;
        }

        public String getSound() {
            return sound;
        }

        public String getUrl() {
            return url;
        }
    }
}
