/*
 * Manages media attachments for chat messages: it writes new files under external storage, copies,
 * saves and shrinks images, and stores per-message details such as size, duration or coordinates.
 * New files get a timestamped name in a folder chosen by the content type, through getPathSent,
 * getPath and createPath. getRealPathFromURI turns a URI into a file path, and getUriByFile turns
 * a file back into a MediaStore image URI, so most methods pass data through that pair. Audio
 * recording keeps its recorder and output path in static fields, so a start call must come before
 * the matching stop call.
 */
package com.oblezo.android.pico.contentsharing;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.contact.XMPPContact;
import com.oblezo.android.engine.xmpp.db.XMPPAttachedMessageTable;
import com.oblezo.android.engine.xmpp.db.XMPPContactsTable;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.R;
import com.oblezo.mvutil.Log;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CSUtils {
	private static final String TAG = "CSUtils";
	/**
	 * Prefix of every generated file name, followed by the current time in milliseconds.
	 */
	private static final String PRE_FILE_NAME = "AC-";

	public static final int IMAGE_VIEW_SIZE = 400;
	public static final float IMAGE_RATIO = 1.25f;
	/**
	 * Upper bound in pixels for either side of a resized image; sides are divided by IMAGE_RATIO
	 * until both fit.
	 */
	private static final int IMAGE_MAX_SIZE = 1024;

	/**
	 * Copies the file behind uri to a fresh path in the content type's folder and registers the
	 * copy with getUriByFile. It returns null if either file cannot be opened or an IOException
	 * occurs.
	 */
	public static Uri copyUri(Context context, Uri uri,
			ContentType contentType) {
		File src = new File(getRealPathFromURI(context, uri));
		File dst = new File(getPathSent(context, contentType));
		InputStream in;
		try {
			try {
				in = new FileInputStream(src);
				OutputStream out = new FileOutputStream(dst);

				// Transfer bytes from in to out
				byte[] buf = new byte[1024];
				int len;
				// A read of zero or less, including the -1 end-of-stream value, ends the copy.
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
				in.close();
				out.close();
				return getUriByFile(context, dst);
			} catch (FileNotFoundException ex) {
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Unlike saveBitmap, the saved JPEG is then shrunk by resizeImageUri. The result is written
	 * back over the same file, so the returned URI points to the reduced image, or is null if
	 * resizing fails.
	 */
	public static Uri saveDrawing(Context context, Bitmap bitmapToSave) {
		String drawingPath = getPathSent(context, ContentType.IMAGE);

		File imageFile = new File(drawingPath);
		Uri uri = null;

		try {
			FileOutputStream fout = new FileOutputStream(imageFile);
			bitmapToSave.compress(Bitmap.CompressFormat.JPEG, 100, fout);
			fout.flush();
			fout.close();
			// resize if necessary
			Uri origUri = getUriByFile(context, imageFile);
			uri = resizeImageUri(context, origUri, false);//do not create new file
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
		return uri;
	}

	public static Uri saveBitmap(Context context, Bitmap bitmapToSave) {
		String drawingPath = getPathSent(context, ContentType.IMAGE);
		File imageFile = new File(drawingPath);
		Uri uri = null;
		try {
			FileOutputStream fout = new FileOutputStream(imageFile);
			bitmapToSave.compress(Bitmap.CompressFormat.JPEG, 100, fout);
			fout.flush();
			fout.close();
			uri = getUriByFile(context, imageFile);
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
		return uri;
	}

	/**
	 * With newFile true the shrunk image goes to a new generated path; otherwise it overwrites the
	 * source file found from uri.
	 */
	public static Uri resizeImageUri(Context context, final Uri uri, boolean newFile) {
		String dstPath;

		if (newFile) {
			dstPath = getPathSent(context, ContentType.IMAGE);
		} else {
			dstPath = CSUtils.getRealPathFromURI(context, uri);
		}

		BitmapFactory.Options options = new BitmapFactory.Options();
		// Only the dimensions are read here, so the full image is not loaded into memory.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(CSUtils.getRealPathFromURI(context, uri), options);

		int height = options.outHeight;
		int width = options.outWidth;
		// Both sides are divided together so the aspect ratio is roughly kept; int compound
		// division truncates. Example: 4000x3000 becomes 3200x2400, 2560x1920, 2048x1536,
		// 1638x1228, 1310x982, 1048x785, and finally 838x628.
		while (height > IMAGE_MAX_SIZE || width > IMAGE_MAX_SIZE) {
			height /= IMAGE_RATIO;
			width /= IMAGE_RATIO;
		}

		// A zero side is replaced with 1024 so Picasso gets a nonzero target size.
		if (height == 0) {
			height = IMAGE_MAX_SIZE;
		}
		if (width == 0) {
			width = IMAGE_MAX_SIZE;
		}

		Bitmap resizedBitmap = null;
		int counter = 10;//max count of cannot decode bitmap
		// Each failed decode, whether a null result or any Throwable such as running out of
		// memory, shrinks the target by 1.25 again. After 10 failures resizedBitmap stays null,
		// compress then throws, and the outer catch returns null.
		while (resizedBitmap == null && counter > 0) {
			try {
				resizedBitmap = Picasso.with(context).load(uri).resize(width, height).get();
				if (resizedBitmap == null) {
					width /= IMAGE_RATIO;
					height /= IMAGE_RATIO;
					counter--;
				}
			} catch (Throwable thr) {
				// Could not create Bitmap from Uri
				width /= IMAGE_RATIO;
				height /= IMAGE_RATIO;
				counter--;
			}
		}

		try {

			File f = null;
			try {
				f = new File(dstPath);
			} catch (Throwable t) {
				Log.e(TAG, "resizeImageUri: cant create file", t);
			}

			if (f != null) {
				try {
					f.createNewFile();
				} catch (Throwable t) {
					Log.e(TAG, "resizeImageUri: cant create file", t);
				}
			}

			// Writes at JPEG quality 80, compared with the quality of 100 used when saving, and
			// recycles the bitmap once it is written.
			FileOutputStream out = new FileOutputStream(dstPath);
			resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
			out.close();
			resizedBitmap.recycle();

			// f is null only if File construction failed; the URI is looked up from the path that
			// was just written.
			return getUriByFile(context, f);
		} catch (Exception e) {
			Log.e(TAG, "resizeImageUri", e);
			return null;
		}
	}

	public static Uri getUriByFile(Context context, String path) {
		return getUriByFile(context, new File(path));
	}

	/**
	 * Returns the content URI of an existing MediaStore image row whose DATA column equals the
	 * file's absolute path. If there is none and the file exists, it inserts a new row with that
	 * path. It returns null when neither holds.
	 */
	public static Uri getUriByFile(Context context, File file) {
		Uri uri = null;

		String path = file.getAbsolutePath();

		Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media._ID }, MediaStore.Images.Media.DATA + "=? ",
				new String[] { path }, null);

		if (cursor != null && cursor.moveToFirst()) {
			cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));

			int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
			uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id);

		} else if (file.exists()) {
			ContentValues value = new ContentValues();
			value.put(MediaStore.Images.Media.DATA, path);
			uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, value);
		}
		if (cursor != null) {
			cursor.close();
		}

		return uri;
	}

	/**
	 * Returns JPEG bytes of the image scaled to size x size, so a non-square image is stretched.
	 * Any failure gives null.
	 */
	public static byte[] getImageThumbnail(Uri uri, int size) {
		byte[] buffer = null;

		try {
			String path = CSUtils.getRealPathFromURI(AndroidAdapter.getContext(), uri);
			FileInputStream fis = new FileInputStream(path);
			Bitmap bmp = BitmapFactory.decodeStream(fis);
			fis.close();
			Bitmap imageBitmap = Bitmap.createScaledBitmap(bmp, size, size, false);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			imageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			buffer = baos.toByteArray();
		} catch (Exception e) {
		}

		return buffer;
	}

	public static String getPathSent(Context context, ContentType contentType) {
		return getPath(context, contentType, true);
	}

	/**
	 * Two calls within the same millisecond for the same content type produce the same path.
	 */
	public static String getPath(Context context, ContentType contentType, boolean isSent) {
		String filePath = null;
		boolean createNoMedia = false;
		// createNoMedia is passed as createPath's sent flag, so with its value false no "/sent"
		// subfolder is added and no .nomedia file is created.
		String path = createPath(context, contentType.getFolder(), createNoMedia);
		filePath = path + "/" + getFileName() + contentType.getSuffix();

		if (createNoMedia) {
			File nomedia = new File(path + "/.nomedia");
			try {
				if (!nomedia.exists())
					nomedia.createNewFile();
			} catch (IOException e) {
			}
		}
		return filePath;
	}

	private static String getFileName() {
		return PRE_FILE_NAME + System.currentTimeMillis();
	}

	/**
	 * Builds external storage root / app string desktop_name / folder, plus "/sent" when sent is
	 * true, and creates any missing directories.
	 */
	private static String createPath(Context context, String folder, boolean sent) {
		String create = "";

		if(sent)
			create = "/sent";
		
		String path = Environment.getExternalStorageDirectory().getAbsolutePath();
		String clientName = context.getString(R.string.desktop_name);
		path += "/" + clientName + "/" + folder + create;

		File f = new File(path);
		if (!f.exists()) {
			f.mkdirs();
		}
		return path;
	}

	public static Location getLocation(Context context) {
		LocationManager locationManager = (LocationManager) context.getApplicationContext().getSystemService(
				Context.LOCATION_SERVICE);
		// Uses the network provider's cached fix, which can be null when none is cached.
		return locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	}

	/**
	 * False for a null uri or a URI that cannot be turned into a path.
	 */
	public static boolean isUriExists(Uri uri) {
		boolean exists = false;
		if (uri != null) {
			String path = getRealPathFromURI(AndroidAdapter.getContext(), uri);
			if (path != null) {
				File file = new File(path);
				exists = file.exists();
			}
		}
		return exists;
	}

	/**
	 * Shared between start and stop calls; the path stays set after stopping, so the stop call
	 * returns the same path the start call did.
	 */
	private static String recordingFilePath = null;
	private static MediaRecorder mRecorder = null;

	/**
	 * A stop without an earlier start leaves the recorder alone and returns the last path, which
	 * is null before any recording.
	 */
	public static String onAudioRecord(Context context, boolean start) {
		Log.d(TAG, "onRecord() start: " + start);
		if (start) {
			recordingFilePath = getPathSent(context, ContentType.AUDIO_RECORDING);
			startAudioRecording(recordingFilePath);
		} else {
			stopAudioRecording();
		}
		return recordingFilePath;
	}

	private static void startAudioRecording(String audioPath) {
		mRecorder = new MediaRecorder();
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		mRecorder.setOutputFile(audioPath);
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

		try {
			mRecorder.prepare();
		} catch (IOException e) {
			Log.e(TAG, "prepare() failed");
		}

		// start runs even when prepare failed; only the failure is logged.
		mRecorder.start();
	}

	private static void stopAudioRecording() {
		// Nulling the field after release makes a second stop call do nothing.
		if (mRecorder != null) {
			mRecorder.stop();
			mRecorder.release();
			mRecorder = null;
		}
	}

	/**
	 * For images it stores "width@height" read from the file's bounds, for example "838@628". For
	 * audio it stores the duration in milliseconds as text. Other types and a null mediaUri store
	 * nothing.
	 */
	public static void setExtraInfo(Context context, ContentType contentType, long recordId, Uri mediaUri) {
		if (mediaUri != null) {
			if (contentType == ContentType.IMAGE) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(CSUtils.getRealPathFromURI(context, mediaUri), options);

				int imageWidth = options.outWidth;
				int imageHeight = options.outHeight;
				String extraInfo = imageWidth + "@" + imageHeight;
				XMPPAttachedMessageTable.getInstance().setExtrainfo(recordId, extraInfo);
			} else if (contentType == ContentType.AUDIO || contentType == ContentType.AUDIO_RECORDING) {
				MediaPlayer mp = MediaPlayer.create(context, mediaUri);
				// MediaPlayer.create returns null for media it cannot open, which then has no
				// duration. The player is released once its duration is read.
				if (mp != null) {
					String extraInfo = String.valueOf(mp.getDuration());
					mp.release();
					XMPPAttachedMessageTable.getInstance().setExtrainfo(recordId, extraInfo);
				}
			}
		}
	}

	public static void setLocationInfo(long recordId, double latitude, double longitude) {
		int locationImageSize = 20;
		String extraInfo = locationImageSize + "@" + locationImageSize + "@" + latitude + "@" + longitude;
		XMPPAttachedMessageTable.getInstance().setExtrainfo(recordId, extraInfo);
	}

	public static String getRecordingTimerStr(int recordedTime) {
		return getRecordingTimerStr(recordedTime, null);
	}

	/**
	 * Pads minutes and seconds to two digits; recordedTime 75 gives "01:15", 605 gives "10:05",
	 * and 6000 gives "100:00". A non-null recording label is put in front with a space, as in "Rec
	 * 01:15".
	 */
	public static String getRecordingTimerStr(int recordedTime, String recording) {
		String timeStr = "";
		int min = recordedTime / 60;
		int sec = recordedTime % 60;

		if (min < 10) {
			if (sec < 10) {
				timeStr += "0" + min + ":" + "0" + sec;
			} else {
				timeStr += "0" + min + ":" + sec;
			}
		} else {
			if (sec < 10) {
				timeStr += min + ":" + "0" + sec;
			} else {
				timeStr += min + ":" + sec;
			}
		}

		if (recording != null) {
			return recording + " " + timeStr;
		} else {
			return timeStr;
		}
	}

	public static void shareFile(Context context, Uri uri, ContentType type) {
		Intent sharingIntent = new Intent();
		sharingIntent.setAction(Intent.ACTION_SEND);
		sharingIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
		sharingIntent.setType(type.getShareType() + "/*");
		context.startActivity(sharingIntent);
	}

	/**
	 * Converts the passed uri to a file path String.
	 */
	public static String getRealPathFromURI(Context context, Uri contentUri) {
		// Asks the content resolver for the DATA column. If the query gives no cursor or no such
		// column, the catch falls back to the URI's own path component, which works for file URIs.
		Cursor cursor = null;
		try {
			String[] proj = { MediaStore.Images.Media.DATA };
			cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			return cursor.getString(column_index);
		} catch (Throwable e) {
			try {
				return new File(contentUri.getPath()).getPath();
			} catch (Throwable t) {
				return null;
			}
		} finally {
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Throwable t) {
					// A return inside finally takes the place of any value already returned, so a
					// failing close makes the URI path the result.
					try {
						return new File(contentUri.getPath()).getPath();
					} catch (Throwable t2) {
						return null;
					}
				}
			}
		}
	}

	/**
	 * Returns only the upper-cased top-level MIME type, for example "song.mp3" gives "audio/mpeg"
	 * and then "AUDIO". A path without a dot gives "OTHER". The extension is everything after the
	 * last dot, even when that dot sits in a directory name.
	 */
	public static String getMimeType(String path) {
		String mimeType = null;

		if (path.lastIndexOf(".") != -1) {
			String ext = path.substring(path.lastIndexOf(".") + 1);
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			mimeType = mime.getMimeTypeFromExtension(ext);
			if (mimeType == null) {
				mimeType = getMimeTypeFallback(ext);
			}
		}
		if (mimeType != null) {
			mimeType = mimeType.split("/")[0].toUpperCase();
		} else {
			mimeType = "OTHER";
		}

		Log.d(TAG, "mimetype: " + mimeType);
		
		return mimeType;
	}

	/**
	 * Consulted only when MimeTypeMap has no entry for the extension; matching ignores case.
	 */
	private static String getMimeTypeFallback(String ext) {
		if (ext.equalsIgnoreCase("mp3"))
			return "audio/mpeg";
		if (ext.equalsIgnoreCase("aac"))
			return "audio/aac";
		if (ext.equalsIgnoreCase("wav"))
			return "audio/wav";
		if (ext.equalsIgnoreCase("ogg"))
			return "audio/ogg";
		if (ext.equalsIgnoreCase("mid"))
			return "audio/midi";
		if (ext.equalsIgnoreCase("midi"))
			return "audio/midi";
		if (ext.equalsIgnoreCase("wma"))
			return "audio/x-ms-wma";
		if (ext.equalsIgnoreCase("mp4"))
			return "video/mp4";
		if (ext.equalsIgnoreCase("avi"))
			return "video/x-msvideo";
		if (ext.equalsIgnoreCase("wmv"))
			return "video/x-ms-wmv";
		if (ext.equalsIgnoreCase("png"))
			return "image/png";
		if (ext.equalsIgnoreCase("jpg"))
			return "image/jpeg";
		if (ext.equalsIgnoreCase("jpe"))
			return "image/jpeg";
		if (ext.equalsIgnoreCase("jpeg"))
			return "image/jpeg";
		if (ext.equalsIgnoreCase("gif"))
			return "image/gif";
		if (ext.equalsIgnoreCase("xml"))
			return "text/xml";
		if (ext.equalsIgnoreCase("txt"))
			return "text/plain";
		if (ext.equalsIgnoreCase("cfg"))
			return "text/plain";
		if (ext.equalsIgnoreCase("csv"))
			return "text/plain";
		if (ext.equalsIgnoreCase("conf"))
			return "text/plain";
		if (ext.equalsIgnoreCase("rc"))
			return "text/plain";
		if (ext.equalsIgnoreCase("htm"))
			return "text/html";
		if (ext.equalsIgnoreCase("html"))
			return "text/html";
		if (ext.equalsIgnoreCase("pdf"))
			return "application/pdf";
		if (ext.equalsIgnoreCase("apk"))
			return "application/vnd.android.package-archive";
		return "*/*";
	}

	public static void compressVideo(Context context, Uri path) {
	}

	/**
	 * Creates the outgoing temporary message first, because its record id is needed both to store
	 * the location details and to tag the upload. The coordinates are also sent to the upload as
	 * "lat@lon". Last, listeners of the contact's message list are told that it changed.
	 */
	public static void sendLocation(Context context, Uri tmpUri, double latitude, double longitude, String chatWith) {
		String body = "";

		XMPPContact contact = XMPPContactsTable.getInstance().getContact(chatWith);
		long recordId = XMPPAdapter.getInstance().getMessageList()
				.addOutgoingCSTmpMessage(contact.getJID(), body, contact.isGroup, tmpUri, ContentType.LOCATION);
		CSUtils.setLocationInfo(recordId, latitude, longitude);

		String filePath = CSUtils.getRealPathFromURI(context, tmpUri);
		CSHandler.getInstance().uploadContent(filePath, contact.getJID(), contact.isGroup, body, recordId,
				ContentType.LOCATION, latitude + "@" + longitude);
		XMPPAdapter.getInstance().getMessageList().messageListChanged(contact.getJID(), true);
	}
}
