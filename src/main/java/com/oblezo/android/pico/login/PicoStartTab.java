package com.oblezo.android.pico.login;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import com.oblezo.android.pico.DialPadActivity;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.RecentCallsActivity;
import com.oblezo.android.pico.SettingsActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The main screen: a tab each for the dial pad, the recent calls and the settings.
 */
public class PicoStartTab extends BasePicoStart {

	public static final String EXTRA_TAB_CLASS = "tab_class";

	/** The tabs' screens, in tab order. */
	private static final Class<?>[] TAB_CLASSES = { DialPadActivity.class, RecentCallsActivity.class, SettingsActivity.class };
	private static final int[] TAB_LABELS = { R.string.tab_dialpad, R.string.tab_recents, R.string.tab_settings };

	public TabHost tabHost;
	public List<String> listTabObject = new ArrayList<String>();

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LoginManager.setAppState(LoginManager.AppLoginState.ACTIVE);
		setContentView(R.layout.pico_start_tab);
		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		tabHost.setup(getLocalActivityManager());
		for (int i = 0; i < TAB_CLASSES.length; i++) {
			String tag = TAB_CLASSES[i].getName();
			listTabObject.add(tag);
			tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(getString(TAB_LABELS[i])).setContent(new Intent(this, TAB_CLASSES[i])));
		}
		showTab(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		showTab(intent);
	}

	/** Opens the tab of the "tab_class" extra, or of the "first_activity_to_display" class name. */
	private void showTab(Intent intent) {
		Serializable tabClass = intent.getSerializableExtra(EXTRA_TAB_CLASS);
		String name = tabClass instanceof Class ? ((Class<?>) tabClass).getName()
				: intent.getStringExtra("first_activity_to_display");
		int index = listTabObject.indexOf(name);
		if (index >= 0)
			tabHost.setCurrentTab(index);
	}
}
