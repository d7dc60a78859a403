/*
 * Shows a single-choice list of the two network policies and checks the stored one. The picked one
 * is written back to Prefs on each tap.
 */
package com.oblezo.android.pico;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.oblezo.android.pico.login.ConnectionManager.LocalConnectionPolicy;
import com.oblezo.android.pico.preferences.Prefs;

/**
 * Chooses the networks calls may use: Wi-Fi and mobile data, or Wi-Fi only.
 */
public class NetworkSettingsActivity extends BasePicoActivity {

	/**
	 * Indexed by list position, so its order must match the order of the two strings in the
	 * adapter below.
	 */
	private static final LocalConnectionPolicy[] POLICIES = { LocalConnectionPolicy.BOTH_NETWORKS, LocalConnectionPolicy.WIFI_ONLY };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_list);
		((TextView) findViewById(R.id.screen_title)).setText(R.string.settings_network);
		ListView list = (ListView) findViewById(R.id.screen_list);
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, new String[] {
				getString(R.string.network_policy_both), getString(R.string.network_policy_wifi) }));
		// Any stored policy other than WIFI_ONLY, including BOTH_NETWORKS, checks the first row.
		list.setItemChecked(Prefs.getLocalConnectionPolicy() == LocalConnectionPolicy.WIFI_ONLY ? 1 : 0, true);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// There is no confirm step: the choice takes effect on the tap.
				Prefs.setLocalConnectionPolicy(POLICIES[position]);
			}
		});
	}
}
