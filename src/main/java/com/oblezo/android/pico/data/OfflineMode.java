package com.oblezo.android.pico.data;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.mvutil.Log;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;

/**
 * The last login result kept on the device, for a start without the server (offline login, push,
 * restart).
 */
public class OfflineMode {

	private static final String TAG = "OfflineMode";
	/**
	 * A single file in the app's private files folder, overwritten by each save.
	 */
	private static final String FILE_NAME = "clrw.ser";

	private BCombinedLoginResultWrapper clrw;

	public OfflineMode(BCombinedLoginResultWrapper clrw) {
		this.clrw = clrw;
	}

	private static File file() {
		return new File(AndroidAdapter.getContext().getFilesDir(), FILE_NAME);
	}

	public void saveClrw(BCombinedLoginResultWrapper clrw) {
		// The copy in memory changes even if writing the file then fails.
		this.clrw = clrw;
		ObjectOutputStream out = null;
		try {
			out = new ObjectOutputStream(new FileOutputStream(file()));
			out.writeObject(clrw);
		} catch (Exception e) {
			Log.e(TAG, "can't save the login result", e);
		} finally {
			try {
				if (out != null)
					out.close();
			} catch (Exception e) {
				// nothing left to do
			}
		}
	}

	/** The stored login result, else the one given, null when there is none. */
	public BCombinedLoginResultWrapper readClrw() {
		File file = file();
		// With no file, the result given to the constructor, or the last one saved, is returned.
		if (!file.exists())
			return clrw;
		ObjectInputStream in = null;
		try {
			in = new ObjectInputStream(new FileInputStream(file));
			clrw = (BCombinedLoginResultWrapper) in.readObject();
		} catch (Exception e) {
			Log.e(TAG, "can't read the login result", e);
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (Exception e) {
				// nothing left to do
			}
		}
		return clrw;
	}
}
