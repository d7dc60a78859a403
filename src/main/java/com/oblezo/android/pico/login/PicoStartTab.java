/*
 * Builds the main tabbed screen. onCreate marks the app active and adds one tab for each entry of
 * TAB_CLASSES, labelled by the entry at the same index of TAB_LABELS and tagged with the class
 * name. It records those tags in listTabObject so that showTab can turn a class name from an
 * intent into a tab index. showTab runs for the starting intent and again for each later intent
 * delivered to onNewIntent. A dialog callback is registered with ConnectivityService for the
 * activity's lifetime and unregistered in onDestroy, and it posts its dialog work to the UI
 * thread.
 */
package com.oblezo.android.pico.login;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import com.oblezo.android.notification.NotificationUtils;
import com.oblezo.android.pico.DialPadActivity;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.RecentCallsActivity;
import com.oblezo.android.pico.SettingsActivity;
import com.oblezo.android.pico.intentservice.ConnectivityService;
import com.oblezo.android.pico.xmpp.XMPPConversationActivity;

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
	/**
	 * Must match TAB_CLASSES in length and order, because onCreate indexes both arrays with the
	 * same i.
	 */
	private static final int[] TAB_LABELS = { R.string.tab_dialpad, R.string.tab_recents, R.string.tab_settings };

	public TabHost tabHost;
	/**
	 * Holds the tab tags (class names) in tab order, so a name's index here is the index passed to
	 * setCurrentTab.
	 */
	public List<String> listTabObject = new ArrayList<String>();

	private AlertDialog wifiLossDialog;

	/** The connectivity service's dialogs, shown over the main screen (the service calls from its thread). */
	private final ConnectivityService.DialogCallback dialogCallback = new ConnectivityService.DialogCallback() {
		public void createCallBackModeDialog() {
		}

		public void createWifiLossDialog() {
			runOnUiThread(new Runnable() {
				public void run() {
					// Keeps the Wi-Fi loss dialog to one at a time: a new one is built only when
					// none exists yet or the last one is no longer showing.
					if (wifiLossDialog == null || !wifiLossDialog.isShowing())
						wifiLossDialog = new AlertDialog.Builder(PicoStartTab.this).setTitle(R.string.wifi_loss_title)
								.setMessage(R.string.wifi_loss_message).setPositiveButton(R.string.ok_button, null).show();
				}
			});
		}

		public void closeDialog() {
			runOnUiThread(new Runnable() {
				public void run() {
					// The dialog is null until the first Wi-Fi loss dialog has been shown.
					if (wifiLossDialog != null)
						wifiLossDialog.dismiss();
				}
			});
		}
	};

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LoginManager.setAppState(LoginManager.AppLoginState.ACTIVE);
		setContentView(R.layout.pico_start_tab);
		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		// The TabHost must be set up with the local activity manager before any tab whose content
		// is an Intent can be added.
		tabHost.setup(getLocalActivityManager());
		for (int i = 0; i < TAB_CLASSES.length; i++) {
			String tag = TAB_CLASSES[i].getName();
			listTabObject.add(tag);
			tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(getString(TAB_LABELS[i])).setContent(new Intent(this, TAB_CLASSES[i])));
		}
		showTab(getIntent());
		ConnectivityService.registerCallback(dialogCallback);
	}

	@Override
	protected void onDestroy() {
		ConnectivityService.unregisterCallback(dialogCallback);
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the intent makes later getIntent calls return this intent instead of the one
		// that started the activity.
		setIntent(intent);
		showTab(intent);
	}

	/**
	 * Opens the tab of the "tab_class" extra, or of the "first_activity_to_display" class name, and
	 * the conversation of a chat notification.
	 */
	private void showTab(Intent intent) {
		Serializable tabClass = intent.getSerializableExtra(EXTRA_TAB_CLASS);
		// The class extra wins; when it is absent or not a Class, the string extra is used, and a
		// null or unknown name gives index -1, which leaves the current tab unchanged.
		String name = tabClass instanceof Class ? ((Class<?>) tabClass).getName()
				: intent.getStringExtra("first_activity_to_display");
		int index = listTabObject.indexOf(name);
		if (index >= 0)
			tabHost.setCurrentTab(index);
		// a tapped chat notification opens the conversation with its contact
		String jid = intent.getStringExtra(NotificationUtils.NOTIFICATION_MESSAGE);
		// The new-joiner value opens no conversation, and neither does an intent without this
		// extra.
		if (jid != null && !NotificationUtils.XMPP_NEW_JOINER.equals(jid))
			startActivity(new Intent(this, XMPPConversationActivity.class).putExtra(XMPPConversationActivity.EXTRA_JID, jid));
	}
}
