/*
 * Pulls the downloaded XML file through an XmlPullParser and builds a NumberManipulationObject
 * from its root and rule elements. The result goes to NumberManipulationManager, which stores it
 * and makes it the rules in use.
 */
package com.oblezo.android.pico.NumberManipulation;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;

import android.util.Xml;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.mvutil.Log;

/**
 * Reads a downloaded number manipulation file, &lt;numbermanipulation version="2"&gt;&lt;rule
 * match="^00" replace="+"/&gt;...&lt;/numbermanipulation&gt;, into the rules in use.
 */
public class XmlNumberManipulationParser {

	private static final String TAG = "XmlNumberManipulationParser";

	/** Where the number manipulation file is downloaded to. */
	public static String xmlfileName = new File(AndroidAdapter.getContext().getFilesDir(), "number_manipulation.xml")
			.getAbsolutePath();

	public void parse() {
		InputStream in = null;
		try {
			in = new FileInputStream(xmlfileName);
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, "UTF-8");
			NumberManipulationObject object = null;
			// Only start tags matter. A rule before any numbermanipulation element is skipped
			// because object is still null, and a second root element starts a fresh object,
			// dropping the rules gathered so far.
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event != XmlPullParser.START_TAG)
					continue;
				if (parser.getName().equals("numbermanipulation")) {
					String version = parser.getAttributeValue(null, "version");
					// A missing version counts as 0. A non-numeric one throws, which the catch
					// below logs, and the rules in use stay unchanged.
					object = new NumberManipulationObject(version == null ? 0 : Integer.parseInt(version.trim()));
				} else if (parser.getName().equals("rule") && object != null) {
					object.rules.add(new String[] { parser.getAttributeValue(null, "match"),
							parser.getAttributeValue(null, "replace") });
				}
			}
			if (object != null)
				NumberManipulationManager.getInstance().save(object);
		} catch (Exception e) {
			Log.e(TAG, "can't read the number manipulation file " + xmlfileName, e);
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
