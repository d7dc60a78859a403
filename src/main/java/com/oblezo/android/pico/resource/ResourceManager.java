/*
 * Stores each language's StringManagerObject as a serialized file in the app's files directory and
 * keeps the one in use in memory. getCurrentSto loads the file of the user's chosen language, or
 * else the device's, on first use, and setCurrentSto replaces it, as XmlParser does after saving a
 * newly parsed file. Reads that fail are logged and give null or an empty version 0 object, not an
 * exception.
 */
package com.oblezo.android.pico.resource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Locale;

import android.content.Context;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.mvutil.Log;

/**
 * The language files (STOs) kept on the device, one per language, and the one in use.
 */
public class ResourceManager {

	private static final String TAG = "ResourceManager";

	private static ResourceManager instance;
	private StringManagerObject currentSto;

	public static synchronized ResourceManager getInstance() {
		if (instance == null)
			instance = new ResourceManager();
		return instance;
	}

	/** The language the user chose, else the device's. */
	public static String getLocalLanguage() {
		String chosen = Prefs2.getString(Prefs2.PF.USER_CHOSEN_LANGUAGE);
		return chosen != null ? chosen : Locale.getDefault().getLanguage();
	}

	private static File stoFile(String language) {
		// Language "de" maps to sto_de.ser in the files directory; load and saveSto build the name
		// the same way, so a saved file is the one a later load finds.
		return new File(AndroidAdapter.getContext().getFilesDir(), "sto_" + language + ".ser");
	}

	public boolean isStoExist(String language) {
		return language != null && stoFile(language).exists();
	}

	public boolean canReadSto(String language) {
		// Unlike isStoExist, this deserializes the whole file, so a file that is present but can't
		// be read back counts as false.
		return language != null && load(language) != null;
	}

	/** The stored file of the language, or an empty one (version 0) when there is none. */
	public StringManagerObject readSto(String language) {
		StringManagerObject sto = language == null ? null : load(language);
		// A null language skips the disk and gives an empty object whose language id is null.
		return sto != null ? sto : new StringManagerObject(language, 0);
	}

	private StringManagerObject load(String language) {
		File file = stoFile(language);
		if (!file.exists())
			return null;
		ObjectInputStream in = null;
		try {
			in = new ObjectInputStream(new FileInputStream(file));
			return (StringManagerObject) in.readObject();
		} catch (Exception e) {
			Log.e(TAG, "can't read " + file, e);
			return null;
		} finally {
			close(in);
		}
	}

	public void saveSto(StringManagerObject sto) {
		ObjectOutputStream out = null;
		try {
			// Any earlier file of the same language is overwritten.
			out = new ObjectOutputStream(new FileOutputStream(stoFile(sto.getLanguageID())));
			out.writeObject(sto);
		} catch (IOException e) {
			Log.e(TAG, "can't save the language file " + sto.getLanguageID(), e);
		} finally {
			close(out);
		}
	}

	private static void close(java.io.Closeable c) {
		try {
			if (c != null)
				c.close();
		} catch (IOException e) {
			// nothing left to do
		}
	}

	public synchronized StringManagerObject getCurrentSto() {
		// Loaded only while nothing is held, so a later change of the chosen language has no
		// effect here until setCurrentSto replaces the object.
		if (currentSto == null)
			currentSto = readSto(getLocalLanguage());
		return currentSto;
	}

	public synchronized void setCurrentSto(StringManagerObject sto) {
		currentSto = sto;
	}

	public String getLanguageID() {
		return getCurrentSto().getLanguageID();
	}

	public int getVersion() {
		return getCurrentSto().getVersion();
	}

	public void printCurrentVersionInfo() {
		Log.d(TAG, "current language file: " + getLanguageID() + " version " + getVersion());
	}

	/** The resource name of a layout id. */
	public String getRLayoutKey(int layoutResId) {
		return AndroidAdapter.getContext().getResources().getResourceEntryName(layoutResId);
	}

	/** The layout id of a resource name, 0 when there is none. */
	public int getRLayoutValue(String layoutKey) {
		Context context = AndroidAdapter.getContext();
		return context.getResources().getIdentifier(layoutKey, "layout", context.getPackageName());
	}
}
