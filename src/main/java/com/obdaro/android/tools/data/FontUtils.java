package com.obdaro.android.tools.data;

import android.graphics.Typeface;
import android.widget.TextView;

/**
 * Applies the app's fonts to text views. The fonts are the platform's Roboto families, looked up
 * by family name, so no font files are bundled.
 */
public final class FontUtils {

    /** The fonts the app uses, each a platform font family and style. */
    public enum InternalFont {
        ROBOTO_REGULAR("sans-serif", Typeface.NORMAL),
        ROBOTO_MEDIUM("sans-serif-medium", Typeface.NORMAL),
        /**
         * Medium is its own family, while bold is the regular family with the bold style.
         */
        ROBOTO_BOLD("sans-serif", Typeface.BOLD);

        private final String family;
        private final int style;

        InternalFont(String family, int style) {
            this.family = family;
            this.style = style;
        }

        Typeface getTypeface() {
            return Typeface.create(family, style);
        }
    }

    private FontUtils() {
    }

    /** A null view is ignored, so optional views of a layout need no check. */
    public static void setTypeface(TextView textView, InternalFont font) {
        if (textView != null) {
            // font must not be null; only the view may be.
            textView.setTypeface(font.getTypeface());
        }
    }
}
