/*
 * Maps the push type string of an incoming push to one of three kinds, each carrying a
 * notification icon and a stack icon as drawable resource ids; NEWS and OTHER share the same pair,
 * so only WEATHER looks different.
 */
package com.obdaro.android.mln.content.data;

import android.support.annotation.DrawableRes;

import com.obdaro.android.mln.R;
import com.google.common.base.Strings;

public enum PushType {
    WEATHER(R.drawable.weather_icn, R.drawable.weather_stack_icn),
    NEWS(R.drawable.notification_icn, R.drawable.notification_stack_icn),
    OTHER(R.drawable.notification_icn, R.drawable.notification_stack_icn);

    /**
     * Drawable resource id for a single notification of this kind.
     */
    final @DrawableRes int icon;
    /**
     * Drawable resource id used when notifications of this kind are stacked.
     */
    final @DrawableRes int stackIcon;

    PushType(@DrawableRes int icon, @DrawableRes int stackIcon) {
        this.icon = icon;
        this.stackIcon = stackIcon;
    }

    public @DrawableRes int getIcon() {
        return icon;
    }

    public @DrawableRes int getStackIcon() {
        return stackIcon;
    }

    /**
     * Case-sensitive and total: "news" gives NEWS, "wx" gives WEATHER, while null, "", "News" or
     * any other string fall back to OTHER, so callers never get null.
     */
    public static PushType parse(String pushType) {
        PushType result;
        if (Strings.isNullOrEmpty(pushType)) {
            result = OTHER;
        } else {
            switch (pushType) {
                case "news":
                    result = NEWS;
                    break;
                case "wx":
                    result = WEATHER;
                    break;
                default:
                    result = OTHER;
                    break;
            }
        }
        return result;
    }
}
