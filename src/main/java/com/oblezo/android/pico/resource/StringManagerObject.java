package com.oblezo.android.pico.resource;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * One language file: its language, version and texts by resource name.
 */
public class StringManagerObject implements Serializable {

	/**
	 * Fixed, so existing sto_*.ser files stay readable. Changing it makes ResourceManager read
	 * them as absent.
	 */
	private static final long serialVersionUID = 1L;

	private final String languageID;
	private final int version;
	private final Map<String, String> strings = new HashMap<String, String>();

	public StringManagerObject(String languageID, int version) {
		this.languageID = languageID;
		this.version = version;
	}

	public String getLanguageID() {
		return languageID;
	}

	public int getVersion() {
		return version;
	}

	public void putString(String name, String text) {
		// A later duplicate name replaces the earlier text.
		strings.put(name, text);
	}

	/** The text for the resource name, null when the file has none. */
	public String getString(String name) {
		return strings.get(name);
	}
}
