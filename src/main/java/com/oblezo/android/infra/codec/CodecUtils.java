package com.oblezo.android.infra.codec;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.infra.AndroidAdapter;

/**
 * Hands a codec list to the phone engine.
 */
public class CodecUtils {

	/**
	 * The codecs packaged with the application (without a CMS codec list).
	 *
	 * @param codecListRes string-array of codec names, most preferred first
	 * @param video whether the list is the video codecs' list
	 * @param enablePTime send the ptime attribute in the SDP
	 */
	public static void setCodecsForStandAlone(int codecListRes, boolean video, boolean enablePTime) {
		// Needs AndroidAdapter's context to be set first; the array goes to the engine in resource
		// order, unfiltered.
		String[] codecs = AndroidAdapter.getContext().getResources().getStringArray(codecListRes);
		MVPhoneCommands.setCodecs(codecs, video, enablePTime);
	}
}
