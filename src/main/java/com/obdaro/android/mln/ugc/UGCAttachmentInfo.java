package com.obdaro.android.mln.ugc;

import com.google.common.base.Optional;

/** A photo or video that a reader attached to a submission, copied into a local file. */
public class UGCAttachmentInfo {
	public enum Type {
		PHOTO,
		VIDEO
	}

	/**
	 * This is the path of the local copy, not of the file the reader picked.
	 */
	private final String fileLocation;
	private final Type type;
	private final long length;
	/**
	 * This is an Optional rather than null. Absent means no MIME type was given.
	 */
	private final Optional<String> mimeType;

	public UGCAttachmentInfo(final String fileLocation, final Type type, final long length, final Optional<String> mimeType) {
		this.fileLocation = fileLocation;
		this.type = type;
		this.length = length;
		this.mimeType = mimeType;
	}

	public String getFileLocation() {
		return fileLocation;
	}

	public Optional<String> getMimeType() {
		return mimeType;
	}
}
