/*
 * Shows an on/off single-choice list and checks the row that matches the stored extended boolean.
 * Each tap stores TRUE or FALSE.
 */
package com.oblezo.android.pico;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.oblezo.android.pico.data.Enums;
import com.oblezo.android.pico.preferences.Prefs2;

/**
 * Turns video calls on or off (the user's choice when the server leaves it to the user).
 */
public class VideoSettingsActivity extends BasePicoActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_list);
		((TextView) findViewById(R.id.screen_title)).setText(R.string.settings_video);
		ListView list = (ListView) findViewById(R.id.screen_list);
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, new String[] {
				getString(R.string.video_on), getString(R.string.video_off) }));
		// Only TRUE checks "on"; FALSE and any other extended value check "off".
		list.setItemChecked(Prefs2.getEnum(Prefs2.PEF.VIDEO_ENABLED_ENUM_EXTENDED_BOOLEAN) == Enums.BooleanExtended.TRUE ? 0 : 1, true);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Row 0 is on and row 1 is off, matching the adapter's string order. The tap
				// writes at once, so only TRUE or FALSE is ever written from here.
				Prefs2.setEnum(Prefs2.PEF.VIDEO_ENABLED_ENUM_EXTENDED_BOOLEAN,
						position == 0 ? Enums.BooleanExtended.TRUE : Enums.BooleanExtended.FALSE);
			}
		});
	}
}
