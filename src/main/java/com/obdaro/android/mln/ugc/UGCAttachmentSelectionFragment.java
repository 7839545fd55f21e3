/*
 * Presents a dialog that lets the user take or pick a photo or video, copies the chosen media into
 * a temporary file on a background task, and reports the result to a controller. The controller is
 * the visible fragment of the hosting ViewCategoryActivity, looked up in onCreate. If no
 * controller is found, results are ignored and the dialog just dismisses. Each button starts an
 * external activity with its own request code, and onActivityResult maps that code and the
 * returned Uri to a media type before starting AttachmentTask. For camera photos the target Uri is
 * created before launch and kept in pendingImageUri, which survives recreation through the saved
 * state.
 */
package com.obdaro.android.mln.ugc;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.obdaro.android.common.TaskUtils;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity;
import com.obdaro.android.mln.ugc.UGCAttachmentInfo.Type;
import com.google.common.base.Optional;
import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.List;

import timber.log.Timber;

public class UGCAttachmentSelectionFragment extends DialogFragment {

	/**
	 * Request codes for startActivityForResult; onActivityResult handles RC_CAPTURE_PHOTO and
	 * RC_CAPTURE_VIDEO on their own and sends every other code, including both select codes,
	 * through its default branch.
	 */
	final static int RC_CAPTURE_PHOTO = 10;
	final static int RC_SELECT_PHOTO = 20;
	final static int RC_CAPTURE_VIDEO = 30;
	final static int RC_SELECT_VIDEO = 40;
	private final static String UGC_PARENT_ID = "PARENT_ID";
	/**
	 * Prefix for generated attachment titles, followed by the current millisecond time in
	 * getNewAttachmentName.
	 */
	private final static String UGC_PREFIX = "UGC_";
	/**
	 * Bundle key under which pendingImageUri is saved; it is written only when a Uri is present.
	 */
	private final static String PENDING_IMAGE_URI = "PENDING_IMAGE_URI";
	private static final String TAG = UGCAttachmentSelectionFragment.class.getSimpleName();

	/**
	 * Receives attachmentAdded or attachmentFailed; stays null when the lookup in onCreate fails
	 * for any reason.
	 */
	private MediaSelectionController mController = null;
	/**
	 * Content Uri created for the next camera capture; the photo result is taken from here rather
	 * than from the returned intent, and it is cleared after each finished attachment.
	 */
	private Optional<Uri> pendingImageUri = Optional.absent();

	public static Fragment newInstance() {
		return new UGCAttachmentSelectionFragment();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
		// Restores the Uri saved in onSaveInstanceState, so a capture that finishes after
		// recreation still finds its target.
		if (savedInstanceState != null) {
			pendingImageUri = Optional.fromNullable((Uri) savedInstanceState.getParcelable(PENDING_IMAGE_URI));
		}
		// Any failure here, including a ClassCastException when the host or its fragment has
		// another type, is swallowed and leaves mController null.
		try {
			final ViewCategoryActivity activity = (ViewCategoryActivity) getActivity();
			final Optional<androidx.fragment.app.Fragment> oFrag = activity.getVisibleFragment();
			if (oFrag.isPresent()) {
				mController = (MediaSelectionController) oFrag.get();
			}
		} catch (final Exception e) {
		}
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingImageUri.isPresent()) {
			outState.putParcelable(PENDING_IMAGE_URI, pendingImageUri.get());
		}
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Optional<Uri> mediaUri = Optional.absent();
		// Defaults to PHOTO; only the video capture branch and the path test below switch it.
		Type mediaType = Type.PHOTO;
		if (mController != null) {
			switch (requestCode) {
				case RC_CAPTURE_PHOTO:
					if (resultCode == Activity.RESULT_OK) {
						// The stored Uri is used instead of the result intent; it is absent when
						// the MediaStore insert failed.
						mediaUri = pendingImageUri;
					}
					break;
				case RC_CAPTURE_VIDEO:
					if ((resultCode == Activity.RESULT_OK) && (data != null)) {
						mediaUri = Optional.fromNullable(data.getData());
						mediaType = Type.VIDEO;
					}
					break;
				default:
					if ((resultCode == Activity.RESULT_OK) && (data != null)) {
						mediaUri = Optional.fromNullable(data.getData());
						if (mediaUri.isPresent()) {
							final String path = mediaUri.get().getEncodedPath();
							// The case-sensitive path test matches only "Video" or "video", so a
							// picked item can become VIDEO even under RC_SELECT_PHOTO, e.g. a path
							// like /external/video/media/12.
							if (requestCode == RC_SELECT_VIDEO || path.contains("Video") || path.contains("video")) {
								mediaType = Type.VIDEO;
							}
						}
					}
					break;
			}
		}
		// Without a Uri (cancelled, no data, or no controller) the dialog closes with no
		// controller callback.
		if (mediaUri.isPresent()) {
			showAttachingProgress();
			// The task holds the fragment weakly, so a fragment that is gone by then gets no
			// result.
			final AttachmentTask task = new AttachmentTask(this, mediaUri.get(), mediaType);
			TaskUtils.execute(task);
		} else {
			hideAttachingProgress();
			dismiss();
		}
	}

	/**
	 * Displays the attaching now progress bar.
	 */
	private void showAttachingProgress() {
		// Hides the selection buttons behind the progress layout; AttachmentTask.onPreExecute
		// calls this again, and repeating it only re-sets the same visibility.
		final View root = getView();
		final View attachGroup = root.findViewById(R.id.attachSelectionLayout);
		final View progressGroup = root.findViewById(R.id.attachProgressLayout);
		attachGroup.setVisibility(View.GONE);
		progressGroup.setVisibility(View.VISIBLE);
	}

	private void hideAttachingProgress() {
		// Reverse of showAttachingProgress: selection visible, progress hidden.
		final View root = getView();
		final View attachGroup = root.findViewById(R.id.attachSelectionLayout);
		final View progressGroup = root.findViewById(R.id.attachProgressLayout);
		attachGroup.setVisibility(View.VISIBLE);
		progressGroup.setVisibility(View.GONE);
	}

	private void preallocateImageUri(final Uri photoUri) {
		// Optional.of rejects null, so a null insert result throws here and is absorbed by the
		// caller's catch.
		pendingImageUri = Optional.of(photoUri);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// Camera buttons are hidden when no activity resolves their intent, so a capture intent is
		// only launched after a match was found.
		final View v = inflater.inflate(R.layout.ugc_attachment_layout, container, false);

		final android.widget.Button selectExistingPhotoButton = (Button) v.findViewById(R.id.selectExistingPhoto);
		final Button selectExistingVideoButton = (Button) v.findViewById(R.id.selectExistingVideo);

		selectExistingPhotoButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// ACTION_GET_CONTENT filtered by MIME type; the result comes back to
				// onActivityResult under RC_SELECT_PHOTO.
				final Intent mediaChooser = new Intent(Intent.ACTION_GET_CONTENT);
				mediaChooser.setType("image/*");
				startActivityForResult(mediaChooser, RC_SELECT_PHOTO);
			}
		});

		selectExistingVideoButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				final Intent mediaChooser = new Intent(Intent.ACTION_GET_CONTENT);
				mediaChooser.setType("video/*");
				startActivityForResult(mediaChooser, RC_SELECT_VIDEO);
			}
		});

		final android.widget.Button photoButton = (Button) v.findViewById(R.id.selectPhoto);
		final PackageManager pkgMgr = getActivity().getPackageManager();
		final Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// MATCH_DEFAULT_ONLY limits the check to activities that accept implicit launches.
		final List<ResolveInfo> intentInfo = pkgMgr.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
		if (!intentInfo.isEmpty()) {
			photoButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					// Inserts a MediaStore image row first so the camera writes to a known content
					// Uri, titled with a fresh UGC_ name.
					final ContentValues values = new ContentValues();
					values.put(MediaStore.Images.ImageColumns.IS_PRIVATE, false);
					final String name = getNewAttachmentName();
					values.put(MediaStore.Images.ImageColumns.TITLE, name);
					Uri photoUri = null;
					try {
						final ContentResolver resolver = getActivity().getContentResolver();
						photoUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
						preallocateImageUri(photoUri);
					} catch (final Exception e) {
					}
					final Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

					// If the insert failed the camera still opens without EXTRA_OUTPUT, and the
					// result is looked up only through pendingImageUri.
					if (photoUri != null) {
						i.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
					}
					startActivityForResult(i, RC_CAPTURE_PHOTO);
				}
			});
		} else {
			photoButton.setVisibility(View.GONE);
		}
		final android.widget.Button videoButton = (Button) v.findViewById(R.id.selectVideo);
		final Intent videoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		final List<ResolveInfo> videoIntentInfo = pkgMgr.queryIntentActivities(videoIntent, PackageManager.MATCH_DEFAULT_ONLY);
		if (!videoIntentInfo.isEmpty()) {
			videoButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					final Intent i = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
					// A quality value of 1 asks the camera for high quality; EXTRA_SIZE_LIMIT caps
					// the recording size.
					i.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
					i.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 288358400);

					startActivityForResult(i, RC_CAPTURE_VIDEO);
				}
			});
		} else {
			videoButton.setVisibility(View.GONE);
		}

		final android.widget.Button cancelButton = (Button) v.findViewById(R.id.cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				dismiss();
			}
		});
		return v;
	}

	private void handleFailedAttachment() {
		// Both handlers clear the pending Uri so a later capture cannot reuse it, notify the
		// controller if one was found, then close the dialog.
		pendingImageUri = Optional.absent();
		if (mController != null) {
			mController.attachmentFailed();
		}
		dismiss();
	}

	private void handleSuccessfulAttachment(final UGCAttachmentInfo ugcAttachmentInfo) {
		pendingImageUri = Optional.absent();
		if (mController != null) {
			mController.attachmentAdded(ugcAttachmentInfo);
		}
		dismiss();
	}

	/**
	 * Copies the media behind the Uri into a temporary file and builds UGCAttachmentInfo from its
	 * path, type, byte count and the resolver's MIME type; a null result means failure.
	 */
	private class AttachmentTask extends AsyncTask<Void, Void, UGCAttachmentInfo> {

		private Uri mediaUri;
		private Type mediaType;
		private WeakReference<UGCAttachmentSelectionFragment> wFragment = null;

		private AttachmentTask(final UGCAttachmentSelectionFragment fragment, final Uri mediaUri, final Type mediaType) {
			this.mediaUri = mediaUri;
			this.mediaType = mediaType;
			this.wFragment = new WeakReference<UGCAttachmentSelectionFragment>(fragment);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			final UGCAttachmentSelectionFragment fragment = wFragment.get();
			if (fragment != null) {
				fragment.showAttachingProgress();
			}
		}

		@Override
		protected UGCAttachmentInfo doInBackground(final Void... params) {
			UGCAttachmentInfo result = null;
			// If the fragment is already gone the task returns null, and onPostExecute then finds
			// the same cleared reference and does nothing.
			final UGCAttachmentSelectionFragment fragment = wFragment.get();
			if (fragment != null) {
				final ContentResolver resolver = fragment.getActivity().getContentResolver();
				try {

					final InputStream mediaIs = resolver.openInputStream(mediaUri);
					// The suffix carries the current millisecond time, not a media extension, so
					// the MIME type travels separately in mimeGuess.
					final File tFile = File.createTempFile("ugc_", "m" + System.currentTimeMillis());
					final FileOutputStream fileOutputStream = new FileOutputStream(tFile);
					// The number of bytes copied becomes the attachment size.
					final long len = ByteStreams.copy(mediaIs, fileOutputStream);
					fileOutputStream.close();
					// getType may give null for a Uri of unknown type; fromNullable keeps that as
					// absent.
					final Optional<String> mimeGuess = Optional.fromNullable(resolver.getType(mediaUri));
					result = new UGCAttachmentInfo(tFile.getAbsolutePath(), mediaType, len, mimeGuess);
				} catch (final Exception e) {
					// Any resolver or I/O failure leaves result null, which ends in
					// attachmentFailed.
					Timber.d("Unable to complete attachment");
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(final UGCAttachmentInfo ugcAttachmentInfo) {
			super.onPostExecute(ugcAttachmentInfo);
			final UGCAttachmentSelectionFragment fragment = wFragment.get();
			if (fragment != null) {
				if (ugcAttachmentInfo != null) {
					fragment.handleSuccessfulAttachment(ugcAttachmentInfo);
				} else {
					fragment.handleFailedAttachment();
				}
			}
		}
	}

	public static String getNewAttachmentName() {
		// Names differ only by millisecond time, so two calls within the same millisecond return
		// the same name.
		return UGC_PREFIX + System.currentTimeMillis();
	}

	/**
	 * Implemented by the host's visible fragment; while the fragment and controller exist, one of
	 * the two methods is called per finished AttachmentTask.
	 */
	public interface MediaSelectionController {
		void attachmentAdded(UGCAttachmentInfo mediaUrl);

		void attachmentFailed();
	}
}
