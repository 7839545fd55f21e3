package com.obdaro.android.mln.app.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.obdaro.android.mln.R;

/**
 * The target of the settings menu item of the front page and the category viewer. The settings
 * screen itself comes in with its own part of the app; until then this shows only its title.
 */
public class SettingsActivity extends Activity {

    public static final String EXTRA_SHOW_NOTIFICATIONS = "SettingsActivity.EXTRA_SHOW_NOTIFICATIONS";

    public static Intent getLaunchIntent(Context context, boolean showNotifications) {
        return new Intent(context, SettingsActivity.class)
                .putExtra(EXTRA_SHOW_NOTIFICATIONS, showNotifications);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.settings_menu);
    }
}
