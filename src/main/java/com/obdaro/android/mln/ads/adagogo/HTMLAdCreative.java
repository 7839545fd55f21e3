package com.obdaro.android.mln.ads.adagogo;

import java.io.Serializable;

/**
 * The HTML of an ad: a page template with head and body markers, the markup that goes at each
 * marker, and the ad's position on its page.
 */
public class HTMLAdCreative implements Serializable {

    private static final long serialVersionUID = 1L;

    static final String HEAD_MARKER = "<!--MLN_AD-HEAD-->";
    static final String BODY_MARKER = "<!--MLN_AD-BODY-->";

    private final String mHtml;
    private final String mHead;
    private final String mBody;
    private final int mPosition;

    private HTMLAdCreative(String html, String head, String body, int position) {
        mHtml = html;
        mHead = head;
        mBody = body;
        mPosition = position;
    }

    public static HTMLAdCreative create(String html, String head, String body, int position) {
        return new HTMLAdCreative(html, head, body, position);
    }

    /**
     * The page to load: the template with the head markup at its first head marker and the body
     * markup at its first body marker.
     */
    public String getRenderedValue() {
        // Head before body: if the head markup contains the body marker, the body may replace that
        // copy instead of the template's.
        String rendered = replaceFirst(mHtml, HEAD_MARKER, mHead);
        return replaceFirst(rendered, BODY_MARKER, mBody);
    }

    private static String replaceFirst(String text, String marker, String value) {
        int index = text.indexOf(marker);
        // A template without the marker, or null markup, leaves the text unchanged; markers after
        // the first are kept.
        if (index < 0 || value == null) {
            return text;
        }
        return text.substring(0, index) + value + text.substring(index + marker.length());
    }
}
