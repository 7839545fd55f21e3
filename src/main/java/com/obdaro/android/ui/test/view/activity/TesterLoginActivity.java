/*
 * Signs a tester in by building an app-list URL from the entered username and a salted hash of the
 * password, fetching that list in the background and opening TesterAppSelectionActivity with it.
 * The username and hash are cached in shared preferences and prefilled on the next launch.
 * GetAppListTask turns any fetch or parse failure into an empty list, which restores the submit
 * button with a no-results message.
 */
package com.obdaro.android.ui.test.view.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obdaro.android.common.TaskUtils;
import com.obdaro.android.mln.R;
import com.obdaro.android.tools.data.StringUtils;
import com.obdaro.android.ui.application.AppStateManager;
import com.obdaro.mlndata.network.OkHttpNetworkClient;
import com.obdaro.mlndata.network.OkNetwork;

import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;

import okhttp3.OkHttpClient;

import rx.functions.Func1;

import timber.log.Timber;

public class TesterLoginActivity extends Activity {

	private static final String SALT1 = "SALT_1_PLACEHOLDER";
	private static final String SALT2 = "SALT_2_PLACEHOLDER";
	/**
	 * Keys are "class " plus the fully qualified class name plus ".CACHED_USER" or
	 * ".CACHED_PASSWORD", from String.valueOf on the Class object.
	 */
	private final static String CACHED_USER_KEY = String.valueOf(TesterLoginActivity.class) + ".CACHED_USER";
	private final static String CACHED_PASSWORD_KEY = String.valueOf(TesterLoginActivity.class) + ".CACHED_PASSWORD";
	private static final String TAG = TesterLoginActivity.class.getSimpleName();
	private EditText mUsernameEditText = null;
	private EditText mPasswordEditText = null;
	private Button mSubmitButton = null;
	private View mLoadingStatusView = null;
	private ProgressBar mProgressSpinner = null;
	private TextView mStatusTextView = null;

	public static Intent newIntent(Context context) {
		return new Intent(context, TesterLoginActivity.class);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Views are only set up when the activity is not already finishing; otherwise every view
		// field stays null.
		if (!isFinishing()) {
			setContentView(R.layout.tester_login_layout);
			mUsernameEditText = (EditText) findViewById(R.id.username);
			mPasswordEditText = (EditText) findViewById(R.id.password);
			mSubmitButton = (Button) findViewById(R.id.submit);
			mLoadingStatusView = findViewById(R.id.loadingStatus);
			mProgressSpinner = (ProgressBar) findViewById(R.id.loadingSpinner);
			mStatusTextView = (TextView) findViewById(R.id.status);
			final SharedPreferences prefs = AppStateManager.INSTANCE.getSharedPreferences(this);
			// One editor is created here and reused by every click.
			final SharedPreferences.Editor editor = prefs.edit();
			if (prefs.contains(CACHED_USER_KEY)) {
				final String username = prefs.getString(CACHED_USER_KEY, null);
				// The key itself stands in for the cached password hash
				final String password = CACHED_PASSWORD_KEY;
				mUsernameEditText.setText(username);
				mPasswordEditText.setText(password);
			}
			// Perform action on click
			mSubmitButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String username = mUsernameEditText.getText().toString();
					try {
						// Only the copy placed in the URL is encoded; the raw text is what gets
						// cached below.
						username = URLEncoder.encode(username, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						throw new RuntimeException("TesterLoginActivity: UTF-8 not a supported encoding type", e);
					}
					final String password;
					final String enteredPass = mPasswordEditText.getText().toString();
					// Text equal to the key string means the prefilled field was left untouched,
					// so the stored hash is reused, or "" when none was stored; any other text
					// becomes sha1(sha1(SALT1 + text) + SALT2).
					if (!enteredPass.equals(CACHED_PASSWORD_KEY)) {
						password = StringUtils.sha1(StringUtils.sha1(SALT1 + mPasswordEditText.getText().toString()) + SALT2);
					} else {
						password = prefs.getString(CACHED_PASSWORD_KEY, "");
					}
					editor.putString(CACHED_USER_KEY, mUsernameEditText.getText().toString());
					// Both values are cached before the request, so a login that returns no apps
					// still overwrites the cache.
					editor.putString(CACHED_PASSWORD_KEY, password);
					editor.commit();
					// The mln.content.server system property, when set, replaces the default host;
					// the encoded username and the hash go in as path segments.
					final String url = System.getProperty("mln.content.server", "https://publish.newsapp.example") + "/MlnApps/auth_app_list/json_gzip/username:" + username
							+ "/password:" + password;
					// The button stays hidden while loading, so no second request starts;
					// GetAppListTask shows it again on an empty result.
					mSubmitButton.setVisibility(View.GONE);
					mLoadingStatusView.setVisibility(View.VISIBLE);
					mProgressSpinner.setVisibility(View.VISIBLE);
					mStatusTextView.setText(R.string.loading_status);
					GetAppListTask task = new GetAppListTask(TesterLoginActivity.this);
					TaskUtils.execute(task, url);
				}
			});
		}
	}

	/**
	 * Static with a weak reference, so the task holds no implicit reference to the activity and
	 * drops its result if the activity was collected.
	 */
	private static class GetAppListTask extends AsyncTask<String, Void, List<AppInfo>> {
		private WeakReference<TesterLoginActivity> wActivity = null;

		public GetAppListTask(final TesterLoginActivity activity) {
			wActivity = new WeakReference<TesterLoginActivity>(activity);
		}

		@Override
		protected List<AppInfo> doInBackground(String... params) {
			final String url = params[0];
			List<AppInfo> apps = null;
			final OkNetwork network = new OkHttpNetworkClient(new OkHttpClient());
			try {
				Timber.d("Requesting App Info List");
				// toBlocking().first() runs the Rx chain synchronously on this background thread
				// and throws on an empty or failed stream, which the catch below turns into an
				// empty list.
				apps = network.getUrl(url)
						.compose(OkNetwork.AS_INPUT_STREAM)
						.map(new Func1<InputStream, List<AppInfo>>() {
							@Override
							public List<AppInfo> call(InputStream inputStream) {
								return AppInfo.parseList(inputStream);
							}
						})
						.toBlocking().first();
				Timber.d("Found " + apps.size() + " apps");
			} catch (Throwable throwable) {
				Timber.e(throwable, "Failed to get apps");
			}
			if (apps == null) {
				apps = Collections.emptyList();
			}
			return apps;
		}

		@Override
		protected void onPostExecute(List<AppInfo> result) {
			final TesterLoginActivity activity = wActivity.get();
			if (activity != null) {
				// An empty list covers both a failure and a valid empty response, so both show the
				// no-results status.
				if ((result == null) || result.isEmpty()) {
					activity.mProgressSpinner.setVisibility(View.GONE);
					activity.mStatusTextView.setText(R.string.no_results_status);
					activity.mSubmitButton.setVisibility(View.VISIBLE);
				} else {
					final Intent i = new Intent(activity, TesterAppSelectionActivity.class);
					i.putExtra(TesterAppSelectionActivity.EXTRA_APP_LIST, (Serializable) result);
					activity.startActivity(i);
					// finish closes the login screen once the selection screen has been started.
					activity.finish();
				}
			}
		}
	}
}
