package com.obdaro.android.mln.application;

import android.app.Activity;

/**
 * Root of the app's older activities (front page, category viewer, article reader, gallery, debug
 * and app-open ad screens). They are framework activities: they use the framework action bar
 * (getActionBar) and fragment manager (getFragmentManager).
 */
public abstract class MLNBaseActivity extends Activity {
}
