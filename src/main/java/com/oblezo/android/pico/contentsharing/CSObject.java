package com.oblezo.android.pico.contentsharing;

import android.net.Uri;

import com.oblezo.android.pico.R;

/**
 * The attachment of one chat message: its type, server token, local content, thumbnail and extra
 * info ("width@height" for images, the duration in ms for audio, "size@size@lat@lon" for a location).
 */
public class CSObject {

	public ContentType type;
	public String accessToken;
	public String info;
	public int defaultResourceId;
	private Uri contentURI;
	private byte[] thumbnail;

	public CSObject(ContentType type) {
		this.type = type;
		// Placeholder until a thumbnail is set: the location picture for LOCATION, the image
		// picture for every other type.
		defaultResourceId = type == ContentType.LOCATION ? R.drawable.cs_location : R.drawable.cs_image;
	}

	public Uri getContentURI() {
		return contentURI;
	}

	public void setContentURI(Uri contentURI) {
		this.contentURI = contentURI;
	}

	public byte[] getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(byte[] thumbnail) {
		this.thumbnail = thumbnail;
	}
}
