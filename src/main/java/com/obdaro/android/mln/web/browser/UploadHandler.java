package com.obdaro.android.mln.web.browser;

import android.app.Activity;
import androidx.fragment.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;

import com.google.common.base.Strings;

import timber.log.Timber;

/**
 * Runs one file pick for a page's file input: the chooser is started from the fragment with
 * request code {@link #FILE_SELECTED}, and the fragment hands the result back to
 * {@link #onResult(int, Intent)}.
 */
public class UploadHandler {
    /**
     * The fragment uses this code to tell the file pick's result apart, so it must differ from the
     * fragment's other request codes.
     */
    public static final int FILE_SELECTED = 111;

    private final Fragment fragment;
    private ValueCallback<Uri> uploadMessage;

    public UploadHandler(Fragment fragment) {
        this.fragment = fragment;
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
        // Only one pick is pending at a time; a new call replaces the stored callback.
        uploadMessage = uploadMsg;
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.addCategory(Intent.CATEGORY_OPENABLE);
        // With no accept type, any kind of file may be picked.
        pick.setType(Strings.isNullOrEmpty(acceptType) ? "*/*" : acceptType);
        try {
            fragment.startActivityForResult(Intent.createChooser(pick, null), FILE_SELECTED);
        } catch (ActivityNotFoundException e) {
            Timber.w(e, "No file chooser available");
            // Answering with null ends the page's file pick instead of leaving it waiting.
            onResult(Activity.RESULT_CANCELED, null);
        }
    }

    public void onResult(int resultCode, Intent data) {
        Uri result = (resultCode == Activity.RESULT_OK && data != null) ? data.getData() : null;
        if (uploadMessage != null) {
            uploadMessage.onReceiveValue(result);
            // Cleared after one answer, so a repeated or late result is ignored.
            uploadMessage = null;
        }
    }
}
