/*
 * Offers three ways to close the application as list rows. Each row index picks a call to
 * PicoStartTab.closeApplication, and the sign-out row first clears the stored login fields.
 */
package com.oblezo.android.pico;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.preferences.Prefs;

/**
 * Closing: standby (calls still reach the phone), shut down, or log out.
 */
public class ExitActivity extends BasePicoActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_list);
		((TextView) findViewById(R.id.screen_title)).setText(R.string.settings_shutdown);
		ListView list = (ListView) findViewById(R.id.screen_list);
		// Row order here fixes the positions the click listener switches on: 0 is standby, 1 is
		// shut down and 2 is sign out.
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new String[] {
				getString(R.string.exit_warning_standby_title), getString(R.string.exit_warning_shutdown_title),
				getString(R.string.exit_warning_signout_title) }));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				switch (position) {
				case 0:
					PicoStartTab.closeApplication(false);
					break;
				case 1:
					PicoStartTab.closeApplication(true);
					break;
				// Any position past 1 signs out. Remember-me, customer id and user name are
				// cleared in Prefs before the application closes.
				default:
					Prefs.setRememberMe(false);
					Prefs.setCustomerId(null);
					Prefs.setUserName(null);
					PicoStartTab.closeApplication(true, true, false, true);
					break;
				}
			}
		});
	}
}
