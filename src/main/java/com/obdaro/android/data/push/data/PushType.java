/*
 * Classifies incoming push messages as weather, news or a fallback kind. Each kind carries its
 * key, display name, icons and a notification id derived from its position.
 */
package com.obdaro.android.data.push.data;

import com.obdaro.android.mln.R;
import com.obdaro.android.ui.navigation.NotificationIds;
import com.google.common.base.Strings;

public enum PushType {
	WEATHER("wx","Weather",R.drawable.weather_icn,R.drawable.weather_stack_icn),
	NEWS("news","News", R.drawable.notification_icn,R.drawable.notification_stack_icn),
	OTHER("other", "Other", R.drawable.notification_icn, R.drawable.notification_stack_icn);
	
	final String key;
	final String prettyName;
	final int stackIcon;

	final int icon;
	

	/**
	 * Arguments take icon before stackIcon, unlike the order of the fields above.
	 */
	PushType(String key, String prettyName, int icon, int stackIcon) {
		this.key = key;
		this.prettyName = prettyName;
		this.icon = icon;
		this.stackIcon = stackIcon;
	}
	
	public int getIcon(){
		return icon;
	}
	public int getStackIcon(){
		return stackIcon;
	}

	public String getKey() {
		return key;
	}

	public String getPrettyName() {
		return prettyName;
	}

	/**
	 * The id comes from ordinal (WEATHER 0, NEWS 1, OTHER 2), so reordering or inserting constants
	 * changes the ids issued.
	 */
	public int getNotificationId(){
		return NotificationIds.MLN_PUSH_NOTIFICATION.getId(ordinal());
	}

	/**
	 * Null, empty and unmatched keys all yield OTHER; matching is exact, so "wx" gives WEATHER but
	 * "WX" gives OTHER.
	 */
	public static PushType parse(String string) {
		PushType type = OTHER;
		if(!Strings.isNullOrEmpty(string)) {
			switch (string) {
				case "wx": type = WEATHER; break;
				case "news": type = NEWS; break;
				default: type = OTHER;
			}
		}

		return type;
	}
}
