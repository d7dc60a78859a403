package com.oblezo.android.pico.contentsharing;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.widget.ImageView;

import com.oblezo.android.pico.R;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Asynchronously loads photos and maintains a cache of photos
 *
 */
public class CSPhotoLoader implements Handler.Callback {

	public interface PhotoLoader {
		Cursor loadPhoto(Context mContext, ArrayList<String> whereParams, String where, HashMap<String, List<String>> groups);
	}
	
	/**
	 * Points to the most recently constructed loader; stop sets it back to null.
	 */
	private static CSPhotoLoader instance;

	/**
	 *
	 * Maintains the state of a particular photo.
	 */
	public static class BitmapHolder {
		/**
		 * A photo moves from NEEDED to LOADING when the loader thread picks it up, then to LOADED
		 * once cached, with or without a drawable.
		 */
		public static final int NEEDED = 0;
		public static final int LOADING = 1;
		public static final int LOADED = 2;

		public int state;
		public SoftReference<Drawable> bitmapRef;
		public BitmapHolder() {
		}
	}

	/**
	 * A map from CSObject to the state of its photo.
	 */
	protected final ConcurrentHashMap<CSObject, BitmapHolder> mBitmapCache = new ConcurrentHashMap<CSObject, BitmapHolder>();
	/**
	 * Keyed by view, so a reused row view only keeps its latest request.
	 */
	protected final ConcurrentHashMap<ImageView, CSObject> mPendingRequests = new ConcurrentHashMap<ImageView, CSObject>();
	private final Handler mMainThreadHandler = new Handler(this);
	protected LoaderThread mLoaderThread;
	protected boolean mLoadingRequested;
	protected boolean mPaused;
	protected BitmapFactory.Options mPhoneBitmapOptions;
	private int maxWidth;

	private static final int MESSAGE_REQUEST_LOADING = 1;
	private static final int MESSAGE_PHOTOS_LOADED = 2;
	private static final int MESSAGE_PHOTOS_RELOADED = 3;
	private static final String LOADER_THREAD_NAME = "ContactPhotoLoader";
	protected final Context mContext;

	public CSPhotoLoader(Context context, int maxWidth) {
		mContext = context;
		this.maxWidth = maxWidth;
		instance = this;
		
		// Creating a reusable BitmapFactory.Options for phots
		mPhoneBitmapOptions = new BitmapFactory.Options();
		mPhoneBitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;
		mPhoneBitmapOptions.inScaled = false;
	}

	public synchronized static CSPhotoLoader getInstance() {
		return instance;
	}
	
	public void loadPhoto(ImageView view, CSObject cs) {
		boolean existsInCache = loadCachedPhoto(view, cs);

		if (existsInCache) {
			mPendingRequests.remove(view);
		} else {
			mPendingRequests.put(view, cs);
			if (!mPaused) {
				// Send a request to start loading photos
				requestLoading();
			}
		}
	}
	
	/**
	 * Returns true only when the final image is shown. Otherwise it shows the thumbnail or default
	 * now and marks the entry NEEDED, which queues it again.
	 */
	private boolean loadCachedPhoto(ImageView view, CSObject cs) {
		BitmapHolder holder = mBitmapCache.get(cs);
		if (holder == null) {
			holder = new BitmapHolder();
			mBitmapCache.put(cs, holder);
		} else if (holder.state == BitmapHolder.LOADED) {
			if (holder.bitmapRef == null) {
				// Loading finished without a photo: show the thumbnail or the default
				Drawable thumbnail = getThumbnail(cs);
				if (thumbnail != null) {
					view.setBackground(thumbnail);
					setImageSize(view, cs);
				} else {
					view.setBackgroundResource(cs.defaultResourceId);
					view.setImageResource(R.drawable.transparent);
					setImageSize(view, null);
				}
				return true;		
			} else {
				Drawable photo = holder.bitmapRef.get();
				if (photo != null) {
					view.setBackground(photo);
					view.setImageDrawable(null);
					setImageSize(view, cs);
					return true;
				} else {
					// The soft reference was cleared by the collector; dropping it lets the entry
					// fall through to NEEDED and be reloaded.
					holder.bitmapRef = null;
				}
			}
		}
		Drawable thumbnail = getThumbnail(cs);
		if (thumbnail != null) {
			view.setBackground(thumbnail);
			setImageSize(view, cs);
		} else {
			view.setBackgroundResource(cs.defaultResourceId);
			view.setImageResource(R.drawable.transparent);
			setImageSize(view, null);
		}

		//If there is no bitmap found - set current state to needed so that will request for load
		holder.state = BitmapHolder.NEEDED;
		return false;
	}

	public void stop() {
		// Pausing first makes cacheBitmap and handleMessage ignore results still arriving from the
		// loader thread.
		pause();

		if (mLoaderThread != null) {
			mLoaderThread.interrupt();
			mLoaderThread.quit();
			mLoaderThread = null;
		}
		// The transparent placeholder is a resource bitmap that every row shares: it stays.
		Bitmap placeholder = ((BitmapDrawable) mContext.getDrawable(R.drawable.transparent)).getBitmap();
		for (Iterator<ImageView> iterator = mPendingRequests.keySet().iterator(); iterator.hasNext();) {
			ImageView view = iterator.next();
			Drawable drawable = view.getDrawable();
			if(drawable instanceof BitmapDrawable){
				Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
		        // Recycling the shared placeholder bitmap would break every view that still shows
		        // it.
		        if(bitmap != null && bitmap != placeholder){
		        	bitmap.recycle();
		        }
			}

		}
		mPendingRequests.clear();
		mBitmapCache.clear();
		instance = null;
	}

	/**
	 * Unlike stop, this leaves the loader thread running and the loader unpaused.
	 */
	public void clear() {
		mPendingRequests.clear();
		mBitmapCache.clear();
	}

	public void pause() {
		mPaused = true;
	}

	public void resume() {
		mPaused = false;
		if (!mPendingRequests.isEmpty()) {
			requestLoading();
		}
	}

	protected void requestLoading() {
		// Collapses repeated calls into one pending message until handleMessage resets the flag.
		if (!mLoadingRequested) {
			mLoadingRequested = true;
			mMainThreadHandler.sendEmptyMessage(MESSAGE_REQUEST_LOADING);
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		boolean handled = true;
		switch (msg.what) {
			case MESSAGE_REQUEST_LOADING: {
				// Reset before dispatch, so requests made after this point post a new message.
				mLoadingRequested = false;
				if (!mPaused) {
					if (mLoaderThread == null) {
						mLoaderThread = new LoaderThread(mContext);
						mLoaderThread.start();
					}

					mLoaderThread.requestLoading();
				}
				break;
			}

			case MESSAGE_PHOTOS_LOADED: {
				if (!mPaused) {
					processLoadedImages();
				}
				break;
			}

			case MESSAGE_PHOTOS_RELOADED:
				break;

			default:
				handled = false;
		}

		return handled;
	}

	private void processLoadedImages() {
		// Removal through the key-set iterator is allowed by ConcurrentHashMap. Views still
		// pending afterwards start another loading round.
		for (Iterator<ImageView> iterator = mPendingRequests.keySet().iterator(); iterator.hasNext();) {
			ImageView view = iterator.next();
			CSObject key = mPendingRequests.get(view);
			boolean loaded = loadCachedPhoto(view, key);
			if (loaded) {
				iterator.remove();
			}
		}

		if (!mPendingRequests.isEmpty()) {
			requestLoading();
		}
	}

	/**
	 * Inserts a photo into the cache map.
	 */
	private void cacheBitmap(CSObject key, Drawable drawable) {
		// Results arriving while paused are dropped; the entry stays LOADING until loadCachedPhoto
		// sets it back to NEEDED.
		if (!mPaused) {
			// Put the bitmap in the cache
			BitmapHolder holder = new BitmapHolder();
			holder.state = BitmapHolder.LOADED;
			// A null drawable is cached as LOADED without a photo, which shows the thumbnail or
			// default and is never retried.
			if (drawable != null) {
				try{
					holder.bitmapRef = new SoftReference<Drawable>(drawable);
				} catch (OutOfMemoryError e){

				}
			}
			mBitmapCache.put(key, holder);
		}
	}

	/**
	 * Populates an array of photo IDs that need to be loaded.
	 */
	private void obtainPhotoIdsToLoad(ArrayList<CSObject> photoIds) {
		photoIds.clear();
		// Since the call is made from the loader thread, the map could be
		// changing during the iteration. That's not really a problem:
		// ConcurrentHashMap will allow those changes to happen without throwing
		// exceptions. Since we may miss some requests in the situation of
		// concurrent change, we will need to check the map again once loading
		// is complete.
		Iterator<CSObject> iterator = mPendingRequests.values().iterator();
		while (iterator.hasNext()) {
			CSObject id = iterator.next();
			BitmapHolder holder = mBitmapCache.get(id);
			if (holder != null && holder.state == BitmapHolder.NEEDED) {
				// Assuming atomic behavior
				holder.state = BitmapHolder.LOADING;
				photoIds.add(id);
			}
		}
	}

	private class LoaderThread extends HandlerThread implements Handler.Callback {
		private final ArrayList<CSObject> mPhotoIds = new ArrayList<CSObject>();
		private Handler mLoaderThreadHandler;
		private final Context context;

		public LoaderThread(Context context) {
			super(LOADER_THREAD_NAME);
			this.context = context;
		}

		public void requestLoading() {
			// Created lazily because getLooper waits until the started thread has prepared its
			// looper.
			if (mLoaderThreadHandler == null) {
				mLoaderThreadHandler = new Handler(getLooper(), this);
			}
			// The message carries no data; each one loads every entry that is NEEDED at that
			// moment.
			mLoaderThreadHandler.sendEmptyMessage(0);
		}

		@Override
		public boolean handleMessage(Message msg) {
			try{
				loadPhotosFromDatabase();
				// An OutOfMemoryError skips this notice, so pending views wait for the next
				// loading request.
				mMainThreadHandler.sendEmptyMessage(MESSAGE_PHOTOS_LOADED);
			} catch (OutOfMemoryError e){
				//just avoid to crash
			}

			return true;
		}
		
		/**
		 * Loads photos from their content URIs, or from the thumbnails when no content exists
		 */
	    private void loadPhotosFromDatabase() {
			obtainPhotoIdsToLoad(mPhotoIds);

			// Walks backwards so remove(i) never shifts an entry that has not been visited yet.
			for (int i = mPhotoIds.size() - 1; i >= 0; i--) {
				CSObject photoId = mPhotoIds.get(i);
				Drawable drawable = null;
				if (!CSUtils.isUriExists(photoId.getContentURI())) {
					byte[] photoBytes = photoId.getThumbnail();
					if (photoBytes == null) {
						// Skipped entries stay in the list and are cached without a photo by the
						// loop below.
						continue;
					}
					Bitmap photo = BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length);
					drawable = new BitmapDrawable(mContext.getResources(), photo);
				} else {
					try {
						InputStream inputStream = mContext.getContentResolver().openInputStream(photoId.getContentURI());
						drawable = Drawable.createFromStream(inputStream, photoId.getContentURI().toString());
					} catch (FileNotFoundException e) {
					}
				}
				// Cache the image
				cacheBitmap(photoId, drawable);

				mPhotoIds.remove(i);
			}
	        
	        // Remaining photos had neither content nor a thumbnail
	        for (int i = 0, n = mPhotoIds.size(); i < n; i++) {
	        	cacheBitmap(mPhotoIds.get(i), null);
	        }
	    }
	   

	}

	private Drawable getThumbnail(CSObject cs) {

		Drawable res = null;
		byte[] thumbnail = cs.getThumbnail();
		if (thumbnail != null) {
			Bitmap thumbnailBitmap = BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length);
			res = new BitmapDrawable(mContext.getResources(), thumbnailBitmap);
		}
		return res;
	
	}
	
	/**
	 * info holds "width@height". The size is divided by IMAGE_RATIO until height is at most
	 * IMAGE_VIEW_SIZE and width is at most maxWidth minus a fifth. For example, a maxWidth of 1000
	 * gives an 800 cap. IMAGE_RATIO must be above 1, or the loop never ends.
	 */
	private void setImageSize(ImageView image, CSObject cs) {
		int width = CSUtils.IMAGE_VIEW_SIZE;
		int height = CSUtils.IMAGE_VIEW_SIZE;
		if (cs != null && cs.getContentURI() != null && cs.info != null) {
			String[] split = cs.info.split("@");
			width = Integer.parseInt(split[0]);
			height = Integer.parseInt(split[1]);
			int maxWidthAllowed = maxWidth - maxWidth/5;
			while ( height > CSUtils.IMAGE_VIEW_SIZE || width > maxWidthAllowed) {
				height = (int) (height / CSUtils.IMAGE_RATIO);
				width = (int) (width / CSUtils.IMAGE_RATIO);
			}
		}
		// The view must already have layout params; they are changed in place.
		image.getLayoutParams().width = width;
		image.getLayoutParams().height = height;
	}
}
