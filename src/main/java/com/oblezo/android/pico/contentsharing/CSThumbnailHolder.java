package com.oblezo.android.pico.contentsharing;

/**
 * Carries the bytes a download fills in back to its caller.
 */
public class CSThumbnailHolder {

	/**
	 * Null until something assigns it.
	 */
	public byte[] thumbnail;
}
