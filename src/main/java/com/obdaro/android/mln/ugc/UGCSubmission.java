package com.obdaro.android.mln.ugc;

import com.google.common.base.Optional;

/** A reader's story submission: title, story, email and an optional attachment. */
public class UGCSubmission {
	private final String title;
	private final String story;
	private final String email;
	/**
	 * This is an Optional rather than null. Absent means the reader attached nothing.
	 */
	private final Optional<UGCAttachmentInfo> attachmentInfo;

	/**
	 * Values are stored as given. Empty title, story or email are not checked here.
	 */
	public UGCSubmission(final String title, final String story, final String email, final Optional<UGCAttachmentInfo> attachmentInfo) {
		this.title = title;
		this.story = story;
		this.email = email;
		this.attachmentInfo = attachmentInfo;
	}

	public String getTitle() {
		return title;
	}

	public String getStory() {
		return story;
	}

	public String getEmail() {
		return email;
	}

	public Optional<UGCAttachmentInfo> getAttachmentInfo() {
		return attachmentInfo;
	}
}
