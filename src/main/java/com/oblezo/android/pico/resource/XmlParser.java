package com.oblezo.android.pico.resource;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;

import android.util.Xml;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.mvutil.Log;

/**
 * Reads a downloaded language file, &lt;resources language="de" version="3"&gt;&lt;string
 * name="..."&gt;text&lt;/string&gt;...&lt;/resources&gt;, into the language's STO and makes it the one in use.
 */
public class XmlParser {

	private static final String TAG = "XmlParser";

	/** Where the language file is downloaded to. */
	public static String xmlfileName = new File(AndroidAdapter.getContext().getFilesDir(), "language_file.xml")
			.getAbsolutePath();

	/**
	 * @param languageCode the language the server sent the file for
	 */
	public void parse(String languageCode) {
		InputStream in = null;
		try {
			in = new FileInputStream(xmlfileName);
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, "UTF-8");
			StringManagerObject sto = null;
			// string elements before resources are skipped, since sto is still null.
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event != XmlPullParser.START_TAG)
					continue;
				if (parser.getName().equals("resources")) {
					String version = parser.getAttributeValue(null, "version");
					// A missing version gives 0, and " 3 " gives 3. A non-number throws, is caught
					// below and nothing is saved.
					sto = new StringManagerObject(languageCode, version == null ? 0 : Integer.parseInt(version.trim()));
				} else if (parser.getName().equals("string") && sto != null) {
					String name = parser.getAttributeValue(null, "name");
					// nextText reads up to the end tag. A missing name attribute stores the text
					// under a null key.
					sto.putString(name, parser.nextText());
				}
			}
			// Without a resources element, nothing is saved or switched.
			if (sto == null)
				return;
			ResourceManager.getInstance().saveSto(sto);
			ResourceManager.getInstance().setCurrentSto(sto);
			// Records the language the file was for and the local language at the time it was
			// parsed.
			Prefs2.setString(Prefs2.PF.LAST_LANGUAGE_FILE, languageCode);
			Prefs2.setString(Prefs2.PF.LAST_LANGUAGE_LOCAL, ResourceManager.getLocalLanguage());
		} catch (Exception e) {
			Log.e(TAG, "can't read the language file " + xmlfileName, e);
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (Exception e) {
				// nothing left to do
			}
		}
	}
}
