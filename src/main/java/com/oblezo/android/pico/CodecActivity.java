package com.oblezo.android.pico;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Lists the audio codecs the phone offers, in their order.
 */
public class CodecActivity extends BasePicoActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_list);
		((TextView) findViewById(R.id.screen_title)).setText(R.string.settings_codecs);
		((ListView) findViewById(R.id.screen_list)).setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.supported_codec_list)));
	}
}
