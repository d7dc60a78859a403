/*
 * Builds the device description JSON. The OS release and model are read from Build when the object
 * is made, the app's version name is looked up once in the constructor, and the default locale's
 * language is read each time toJson runs.
 */
package com.ixlator.android.cmmsclient.data;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import android.content.Context;
import android.os.Build;

/**
 * The device's description sent with keep-alive, signup, login and call info:
 * {"platform", "osVersion", "model", "appVersion", "language"}.
 */
public class MobileDeviceParams extends JsonRequest {

	private final String osVersion = Build.VERSION.RELEASE;
	private final String model = Build.MODEL;
	private String appVersion;

	public MobileDeviceParams(Context context) {
		try {
			appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			// On any lookup failure appVersion stays null, and JSONObject.put with a null value
			// removes the key, so toJson then leaves appVersion out.
			appVersion = null;
		}
	}

	@Override
	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("platform", "Android");
		json.put("osVersion", osVersion);
		json.put("model", model);
		json.put("appVersion", appVersion);
		json.put("language", Locale.getDefault().getLanguage());
		return json;
	}
}
