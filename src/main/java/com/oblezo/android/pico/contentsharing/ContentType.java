package com.oblezo.android.pico.contentsharing;

/**
 * Kinds of shared content: the type sent to the content-sharing server, the folder and file
 * suffix of local copies, and the top-level MIME type used to share a file.
 */
public enum ContentType {

	IMAGE("IMAGE", "Images", ".jpg", "image"),
	VIDEO("VIDEO", "Video", ".mp4", "video"),
	/**
	 * Recordings share the server type and folder of their media. Only AUDIO_RECORDING differs, by
	 * its .3gp suffix.
	 */
	VIDEO_RECORDING("VIDEO", "Video", ".mp4", "video"),
	AUDIO("AUDIO", "Audio", ".mp3", "audio"),
	AUDIO_RECORDING("AUDIO", "Audio", ".3gp", "audio"),
	/**
	 * A location is stored and shared as a picture.
	 */
	LOCATION("LOCATION", "Location", ".jpg", "image");

	private final String csType;
	private final String folder;
	private final String suffix;
	private final String shareType;

	ContentType(String csType, String folder, String suffix, String shareType) {
		this.csType = csType;
		this.folder = folder;
		this.suffix = suffix;
		this.shareType = shareType;
	}

	public String getCSType() {
		return csType;
	}

	public String getFolder() {
		return folder;
	}

	public String getSuffix() {
		return suffix;
	}

	public String getShareType() {
		return shareType;
	}
}
