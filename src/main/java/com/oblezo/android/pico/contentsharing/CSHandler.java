/*
 * Runs content-sharing transfers for chat messages on AsyncTasks. An upload is followed by sending
 * the XMPP message that carries the returned access token; a thumbnail is read from the local
 * table first and fetched from the server only if absent, after which the full content is
 * downloaded; content can also be deleted on the server. Audio and video transfers write percent
 * progress into a shared static map keyed by record id. Listeners receive a copy of that map at
 * most once per second, except that a transfer reaching 100 always notifies. Results go into
 * XMPPAttachedMessageTable, and the conversation's message list is told to refresh.
 */
package com.oblezo.android.pico.contentsharing;

import android.net.Uri;
import android.os.AsyncTask;

import com.oblezo.android.engine.xmpp.ContentSharingMessage.ContentSharingMessageDetails;
import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.db.XMPPAttachedMessageTable;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.xmpp.XMPPConversationActivity;
import com.oblezo.mvutil.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.httpclient.HttpStatus;

//singleton
public class CSHandler {

	public final static String TAG = "CSHandler";
	/**
	 * Minimum gap in milliseconds between listener notifications; a finished transfer bypasses it.
	 */
	private static final int PROGRESS_UPDATE_INTERVAL = 1000;

	private static CSHandler instance;

	/**
	 * Percent complete per record id, with the long id cast to int; shared by every transfer and
	 * emptied only by clearProgressMap.
	 */
	private static Map<Integer, Integer> progresses = new HashMap<Integer, Integer>();
	private static final List<CSProgressesChangedListener> progressesChangedListeners = new ArrayList<CSProgressesChangedListener>();
    /**
     * Zero means no notification has been sent yet, so the first progress event always notifies.
     */
    private static long lastProgressUpdateTime = 0; // last time sent to App (feedback)

	public static CSHandler getInstance() {
		if (instance == null) {
			instance = new CSHandler();
		}
		return instance;
	}

	private CSHandler() {
	}
	
	public static void registerProgressesChangedListener(CSProgressesChangedListener listener) {
		progressesChangedListeners.add(listener);
	}
	
	public static void unregisterProgressesChangedListener(CSProgressesChangedListener listener) {
		progressesChangedListeners.remove(listener);
	}

	/**
	 * Example: with the last notification at 5000 ms, an event at 5400 ms (gap 400) is dropped
	 * unless finish is true, while an event at 6100 ms notifies and becomes the new reference
	 * time.
	 */
	private static void progressesChanged(boolean finish) {
		long currentTime = System.currentTimeMillis();
		boolean update = true;
		if ((lastProgressUpdateTime != 0) && ((currentTime - lastProgressUpdateTime) < PROGRESS_UPDATE_INTERVAL)) {
			update = false;
		}
		if (finish || update) {
			// The timestamp moves on only when listeners are notified.
			lastProgressUpdateTime = currentTime;
			// Listeners get a copy, so what they hold is not changed by later progress writes to
			// the shared map.
			Map<Integer, Integer> copyProgresses = new HashMap<Integer, Integer>();
			Set<Integer> keys = progresses.keySet();
			for (int key : keys) {
				copyProgresses.put(key, progresses.get(key));
			}
			for (CSProgressesChangedListener listener : progressesChangedListeners) {
				listener.onChange(copyProgresses);
			}
		}
	}
	
	/**
	 * Clear progress upload map once every entry has reached 100.
	 */
	public static void clearProgressMap(){
		// An empty map counts as complete; with {1:100, 2:40} nothing is cleared, so finished
		// entries remain until every transfer reaches 100.
		boolean clearMap = true;
		Collection<Integer> values = progresses.values();
		for (Integer integer : values) {
			if (integer < 100){
				clearMap = false;
			}
		}
		if (clearMap){
			progresses.clear();
		}
	}
	
	public void uploadContent( String filePath, String jid, boolean isGroup, String msg, long recordId, ContentType type) {
		uploadContent(filePath, jid, isGroup, msg, recordId, type, null);
	}

	public void uploadContent( String filePath, String jid, boolean isGroup, String msg, long recordId, ContentType type, String description) {
		// format is always null here, and description is used only for LOCATION uploads.
		new UploadTask(filePath, description, type, null, jid, isGroup, msg, recordId).execute();
	}
	
	public void getThumbnail(ContentSharingMessageDetails cs, long messageId, String conversationId) {
		ContentType type = cs.getDescription();
		// Image and video types fetch a thumbnail first, which chains to the content download once
		// a thumbnail exists; other types go straight to the download.
		if (type == ContentType.IMAGE || type == ContentType.VIDEO || type == ContentType.VIDEO_RECORDING) {
			new GetThumbnail(cs, messageId, conversationId).execute();
		} else {
			if (canDownloadContent()) {
				getInstance().getContent(cs, messageId, conversationId);
			}
		}
	}
	
	public void getContent(ContentSharingMessageDetails cs, long messageId, String conversationId) {
		// The destination path is chosen by CSUtils from the content type.
		String path = CSUtils.getPath(AndroidAdapter.getContext(), cs.getDescription(), false);
		new GetContent(cs, path, messageId, conversationId).execute();
	}
	
	public void deleteContent(String contentId, String accessToken) {
		new DeleteContent(contentId, accessToken).execute();
	}
	
	/**
	 * Always returns true, so downloads are never held back.
	 */
	private boolean canDownloadContent() {
		return true;
	}
	
	private class UploadTask extends AsyncTask<Void, Void, Void> {
		
		private String filePath;
		private String description;
		private String jid;
		private String msg;
		private boolean isGroup;
		private ContentType type;
		private String format;
		/**
		 * Stays -1 if doInBackground throws, so onPostExecute takes the failure branch.
		 */
		private int status = -1;
		private long recordId;
		private ContentSharingMessageDetails details;

		public UploadTask(String filePath, String description, ContentType type, String format, String jid, boolean isGroup, String msg, long recordId) {
			this.filePath = filePath;
			this.description = description;
			this.type = type;
			this.format = format;
			this.jid = jid;
			this.isGroup = isGroup;
			this.msg = msg;
			this.recordId = recordId;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The sending work runs on a new thread instead of the UI thread that runs
			// onPostExecute.
			new Thread(new Runnable() {
				public void run() {
					// A failed upload leaves status other than 200 (or -1 if doInBackground threw).
					if (status == HttpStatus.SC_OK && details.getAccessToken() != null) {
						// The details are tied to the stored message row, the token is saved
						// against that row, and only then is the message sent.
						details.recordId = recordId;
						XMPPAttachedMessageTable.getInstance().setAccessToken(recordId, details.getAccessToken());
						XMPPAdapter.getInstance().sendMessage(jid, msg, isGroup, details);
					} else if (XMPPAdapter.getInstance().getMessageList().getMessage(recordId) != null) {
						// The row shows the message as failed to send.
						XMPPAdapter.getInstance().getMessageList().getMessage(recordId).isRecived = 0;
						// Tells the conversation to redraw so the failed state shows.
						XMPPAdapter.getInstance().getMessageList().messageListChanged(jid);
					}
				}
			}).start();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				details = new ContentSharingMessageDetails();
				// The progress listener is null for types other than audio and video, so those
				// uploads report no progress.
				status = CSManager.getInstance().uploadContent(filePath, null, type.getCSType(), null, details, getProgressListener(type, recordId));
				if (type == ContentType.LOCATION) {
					// For LOCATION the uploaded file is deleted and the caller's description
					// string is set in place of the type; both branches run whatever the status
					// was.
					new File(filePath).delete();
					details.setDescription(description);
				} else {
					details.setDescription(type);
				}
			} catch (Throwable t) {
				Log.e(TAG, "CSHandler error", t);
			}
			return null;
		}
	}

	private class GetThumbnail extends AsyncTask<Void, Void, Void> {

		private ContentSharingMessageDetails cs;
		private long messageId;
		private String conversationId;
		private CSThumbnailHolder th;
		private int status = -1;

		public GetThumbnail(ContentSharingMessageDetails cs, long messageId, String conversationId) {
			this.messageId = messageId;
			this.cs = cs;
			this.th = new CSThumbnailHolder();
			this.conversationId = conversationId;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// A failed fetch leaves thumbnail null and nothing further happens, so the content
			// download follows only a stored thumbnail.
			if (th.thumbnail != null) {
				XMPPAttachedMessageTable.getInstance().setThumbnail(messageId, th.thumbnail);
				XMPPAdapter.getInstance().getMessageList().messageListChanged(conversationId);
				if (canDownloadContent()) {
					getInstance().getContent(cs, messageId, conversationId);
				}
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// A thumbnail already in the local table avoids the server call, and status is set
				// to 200 as for a successful fetch.
				th.thumbnail = XMPPAttachedMessageTable.getInstance().getThumbnail(messageId);
				if (th.thumbnail != null) {
					status = HttpStatus.SC_OK; // Http 200 : OK
				} else {
					// On success the server call fills the holder's thumbnail.
					status = CSManager.getInstance().getThumbnail(cs.getAccessToken(), cs.getContentId(), th);
				}
			} catch (Throwable t) {
				Log.e(TAG, "CSHandler error", t);
			}
			return null;
		}
	}

	private class DeleteContent extends AsyncTask<Void, Void, Void> {

		private String contentId;
		private String accessToken;
		/**
		 * Recorded, but onPostExecute does not read it.
		 */
		private int status = -1;

		public DeleteContent(String contentId, String accessToken) {
			this.contentId = contentId;
			this.accessToken = accessToken;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				status = CSManager.getInstance().deleteContent(accessToken, contentId);
			} catch (Throwable t) {
				Log.e(TAG, "CSHandler error", t);
			}
			return null;
		}
	}

	private class GetContent extends AsyncTask<Void, Void, Void> {

		private ContentSharingMessageDetails cs;
		private String destPath;
		private long messageId;
		private String conversationId;
		private int status = -1;
		/**
		 * Created only for LOCATION content and null otherwise; only the LOCATION branch of
		 * onPostExecute reads it.
		 */
		private CSThumbnailHolder th;

		public GetContent(ContentSharingMessageDetails cs, String destPath, long messageId, String conversationId) {
			this.cs = cs;
			this.messageId = messageId;
			this.destPath = destPath;
			this.conversationId = conversationId;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (status == HttpStatus.SC_OK) {
				if (cs.getDescription() == ContentType.LOCATION) {
					XMPPAttachedMessageTable.getInstance().setThumbnail(messageId, th.thumbnail);
					// The first two entries of the location array are passed as the two
					// coordinates stored for the message.
					double[] location = cs.getLocation();
					CSUtils.setLocationInfo(messageId, location[0], location[1]);
				} else {
					// For other types the file written at destPath becomes the message's content
					// Uri.
					Uri uri = CSUtils.getUriByFile(AndroidAdapter.getContext(), destPath);
					XMPPAttachedMessageTable.getInstance().setContent(messageId, uri);
					CSUtils.setExtraInfo(AndroidAdapter.getContext(), cs.getDescription(), messageId, uri);
				}
				XMPPConversationActivity.refreshPhotos = true;
				XMPPAdapter.getInstance().getMessageList().messageListChanged(conversationId);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				if (cs.getDescription() == ContentType.LOCATION) {
					th = new CSThumbnailHolder();
				}
				status = CSManager.getInstance().getContent(cs.getAccessToken(), cs.getContentId(), destPath, getProgressListener(cs.getDescription(), messageId), th);
			} catch (Throwable t) {
				Log.e(TAG, "CSHandler error", t);
			}
			return null;
		}
	}

	/**
	 * Returns null for every type except audio and video, and the transfer methods receive that
	 * null.
	 */
	private CountingMultipartRequestEntity.ProgressListener getProgressListener(final ContentType type, final long recordId) {
		CountingMultipartRequestEntity.ProgressListener progressListener = null;
		if (type == ContentType.AUDIO || type == ContentType.VIDEO || type == ContentType.VIDEO_RECORDING) {
	    	 progressListener = new CountingMultipartRequestEntity.ProgressListener() {
	    		 @Override
				public void transferred(long num, long length) {
	    			 // Example: 2,500,000 of 10,000,000 bytes gives 25; integer division
	    			 // truncates, so 100 is reached only when num equals length.
	    			 int value = (int) (num * 100 / length);
	    			 progresses.put((int)recordId, value);
	    			 // Reaching 100 forces a notification even inside the throttle interval.
	    			 progressesChanged(value == 100);
	    		 }
	    	 };

		}
		return progressListener;
	}

	public interface CSProgressesChangedListener {
		public void onChange(Map<Integer, Integer> progresses);
	}
}
