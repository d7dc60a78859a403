package com.oblezo.android.pico;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCodec;
import com.oblezo.ws.manager.v5.CLRW;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the audio codecs the phone offers, in their order: the login's configuration, or the
 * packaged list the engine falls back to without one.
 */
public class CodecActivity extends BasePicoActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_list);
		((TextView) findViewById(R.id.screen_title)).setText(R.string.settings_codecs);
		// Starts with the packaged list; a non-null configured list replaces it entirely, even an
		// empty one.
		List<String> codecs = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.supported_codec_list)));
		List<BCodec> configured = new CLRW(LoginManager.getClrw()).getCodesFromCMS();
		if (configured != null) {
			codecs.clear();
			for (BCodec codec : configured)
				codecs.add(codec.getCdc());
		}
		((ListView) findViewById(R.id.screen_list)).setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, codecs));
	}
}
