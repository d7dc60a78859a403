/*
 * Reads two output properties from AudioManager and shows them through the audio engine text
 * resource.
 */
package com.oblezo.android.pico;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;

/**
 * Shows the device audio the engine plays through: sample rate and buffer size.
 */
public class AudioEngineSettingsActivity extends BasePicoActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// getProperty returns null when a property is unsupported; String.valueOf then yields
		// "null" instead of failing.
		InfoActivity.showText(this, getString(R.string.settings_audio_engine), getString(R.string.audio_engine_text,
				String.valueOf(audio.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE)),
				String.valueOf(audio.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER))));
	}
}
