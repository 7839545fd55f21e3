/*
 * Uploads a user submission as a multipart POST and reports start, upload progress and outcome to
 * an observer held through a weak reference. doInBackground builds the request, adds the
 * attachment file as a part when one is present, then adds fixed and submission-derived text
 * fields, and blocks until the response status arrives. It returns 200 when the server answers
 * 200, 411 for any other status and null on any exception. onPostExecute turns a 2xx value into
 * onCompleted and everything else into onFailed.
 */
package com.obdaro.android.mln.ugc;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.webkit.MimeTypeMap;

import com.obdaro.android.mln.application.user.UserID;
import com.obdaro.android.ui.application.AppStateManager;
import com.github.kevinsawicki.http.HttpRequest;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Map;

import timber.log.Timber;

public class UGCSubmissionTask extends AsyncTask<Void, Long, Integer> {

	public static final String TAG = UGCSubmissionTask.class.getSimpleName();

	/**
	 * Filled in getUgcStringParameters in the order name, phone, email, description; name and
	 * phone are fixed values there.
	 */
	private static final String MESSAGE_FORMAT = "<br>Name: %s<br>Phone Number: %s<br>Email: %s<br>Description: %s";

	private static final String LATITUDE_PARAM_KEY = "lat";
	private static final String LONGITUDE_PARAM_KEY = "lng";
	private static final String UID_PARAM_KEY = "uid";
	private static final String LINKID_PARAM_KEY = "app_id";
	private static final String MESSAGE_PARAM_KEY = "message";
	private static final String TITLE_PARAM_KEY = "subject";
	private static final String FROM_PARAM_KEY = "from";
	private static final String FROM_PARAM_VALUE = "ugc@reader-app.example";
	private static final String ACTION_PARAM_KEY = "act";
	private static final String ACTION_PARAM_VALUE = "1";
	private static final int CONNECTION_TIMEOUT_IN_MS = 10000;

	private final String url;
	private WeakReference<UGCSubmissionObserver> wObserver = null;
	private final WeakReference<Context> wContext;
	private UGCSubmission mSubmission = null;
	/**
	 * Assigned only in doInBackground, where it is built and sent.
	 */
	private HttpRequest pendingRequest;

	public UGCSubmissionTask(final Context context, final String url, final UGCSubmission submission, final UGCSubmissionObserver observer) {
		super();
		this.wContext = new WeakReference<Context>(context);
		this.mSubmission = Preconditions.checkNotNull(submission);
		this.url = Preconditions.checkNotNull(url);
		this.wObserver = new WeakReference<UGCSubmissionObserver>(observer);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (wObserver.get() != null) {
			wObserver.get().onStarted();
		}
	}

	/**
	 * Builds the text parts in insertion order; ImmutableMap rejects null values, so a null uid,
	 * app id or title throws, and doInBackground catches that and reports failure.
	 */
	private Map<String, String> getUgcStringParameters(final Context context, final UGCSubmission submission) {
		final ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
		builder.put(ACTION_PARAM_KEY, ACTION_PARAM_VALUE);
		builder.put(FROM_PARAM_KEY, FROM_PARAM_VALUE);

		// Location
		Location loc = AppStateManager.INSTANCE.getDetectedLocation();
		if (loc != null) {
			builder.put(LATITUDE_PARAM_KEY, Double.toString(loc.getLatitude()));
			builder.put(LONGITUDE_PARAM_KEY, Double.toString(loc.getLongitude()));
		} else {
			// With no detected location both coordinates are sent as -999 rather than left out, so
			// the two fields are always present.
			builder.put(LATITUDE_PARAM_KEY, "-999");
			builder.put(LONGITUDE_PARAM_KEY, "-999");
		}

		// UID
		final String uid = UserID.getUuidHash(context, false);
		builder.put(UID_PARAM_KEY, uid);

		// App ID
		builder.put(LINKID_PARAM_KEY, AppStateManager.INSTANCE.getAppId());

		// Message
		String message = String.format(MESSAGE_FORMAT, "Not Provided", "", submission.getEmail(), submission.getStory());
		builder.put(MESSAGE_PARAM_KEY, message);

		// Title
		builder.put(TITLE_PARAM_KEY, submission.getTitle());

		return builder.build();
	}

	@Override
	protected Integer doInBackground(final Void... params) {
		Integer rc;
		try {
			// chunk turns on chunked streaming with 1 MiB chunks, so the file body is streamed
			// rather than sized up front.
			pendingRequest = HttpRequest.post(url).chunk(1024 * 1024);
			pendingRequest.useCaches(false);
			pendingRequest.connectTimeout(CONNECTION_TIMEOUT_IN_MS);
			// Progress is passed as (uploaded, total), the two-value order that onProgressUpdate
			// checks and forwards.
			pendingRequest.progress(new HttpRequest.UploadProgress() {
				@Override
				public void onUpload(final long uploaded, final long total) {
					publishProgress(uploaded, total);
				}
			});
			if (mSubmission.getAttachmentInfo().isPresent()) {
				final UGCAttachmentInfo ugcAttachmentInfo = mSubmission.getAttachmentInfo().get();
				// Append the media to the post
				final File tFile = new File(ugcAttachmentInfo.getFileLocation());
				// The part falls back to the name "submission" and a generic binary type; with a
				// MIME type such as image/jpeg, MimeTypeMap makes the name submission.jpg.
				String fileName = "submission";
				String mt = "application/octet-stream";
				final Optional<String> mimeType = ugcAttachmentInfo.getMimeType();
				if (mimeType.isPresent()) {
					mt = mimeType.get();
					final MimeTypeMap map = MimeTypeMap.getSingleton();
					fileName = fileName + "." + map.getExtensionFromMimeType(mt);
				}
				pendingRequest.part("userfile", fileName, mt, tFile);
			}
			// Text fields go after the file part; the context may already be collected, and it is
			// passed on as it stands.
			final Map<String, String> otherParams = getUgcStringParameters(wContext.get(), mSubmission);
			for (final Map.Entry<String, String> entry : otherParams.entrySet()) {
				pendingRequest.part(entry.getKey(), entry.getValue());
			}
			// ok() waits for the response code and is true only for 200, so any other status,
			// including another 2xx, becomes 411.
			final boolean test = pendingRequest.ok();
			rc = test ? 200 : 411;
		} catch (Exception e) {
			Timber.w(e, "Connection exception while trying to post UGC");
			rc = null;
		}
		return rc;
	}

	@Override
	protected void onProgressUpdate(final Long... values) {
		super.onProgressUpdate(values);
		// Every publishProgress call in this class passes exactly two values.
		Preconditions.checkArgument(values.length == 2);
		if (wObserver.get() != null) {
			wObserver.get().onProgress(values[0], values[1]);
		}
	}

	@Override
	protected void onPostExecute(final Integer rc) {
		super.onPostExecute(rc);
		if (wObserver.get() != null) {
			// The range test accepts the 200 from doInBackground; 411 and null both go to
			// onFailed.
			if ((rc != null) && (rc >= 200) && (rc < 300)) {
				wObserver.get().onCompleted();
			} else {
				wObserver.get().onFailed();
			}
		}
	}

	/**
	 * Each callback is skipped when the observer has already been collected.
	 */
	public static interface UGCSubmissionObserver {
		void onStarted();

		void onProgress(long progress, long total);

		void onCompleted();

		void onFailed();
	}
}
