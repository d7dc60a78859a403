package com.oblezo.android.pico.NumberManipulation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.mvutil.Log;

/**
 * The number manipulation rules in use, kept on the device between starts.
 */
public class NumberManipulationManager {

	private static final String TAG = "NumberManipulationManager";
	private static NumberManipulationManager instance;

	/** The rules in use, null until a file was received. */
	public static NumberManipulationObject numberManipulationObject;

	/**
	 * Created on first use. It is synchronized so that all threads get the same instance.
	 */
	public static synchronized NumberManipulationManager getInstance() {
		if (instance == null)
			instance = new NumberManipulationManager();
		return instance;
	}

	private static File file() {
		return new File(AndroidAdapter.getContext().getFilesDir(), "number_manipulation.ser");
	}

	/** Loads the stored rules. */
	public void init() {
		File file = file();
		// With no file yet, the rules stay as they are, which is null on a first start.
		if (!file.exists())
			return;
		try {
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
			try {
				numberManipulationObject = (NumberManipulationObject) in.readObject();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			// An unreadable or incompatible file is only logged, and the rules in use stay
			// unchanged.
			Log.e(TAG, "can't read the number manipulation rules", e);
		}
	}

	/** Makes the rules the ones in use and stores them. */
	public void save(NumberManipulationObject object) {
		// This is set before writing, so the new rules apply even when storing them fails.
		numberManipulationObject = object;
		try {
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file()));
			try {
				out.writeObject(object);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "can't store the number manipulation rules", e);
		}
	}
}
