/*
 * Posts each kind of notification through the NotificationUtils singleton and reads it back by id
 * from Robolectric's shadow NotificationManager. The checks cover the icon, the title and text
 * extras, and the component, action or extras of the Intent saved in the tap's PendingIntent. The
 * singleton and the static app flags outlive a test, so setUp turns the SIP ALG flag off, marks
 * the app ACTIVE and removes a leftover call notification. Further tests cover the registration
 * indicator driven by the engine's login, call updates, contact names, voicemail counts, the
 * settings callback, the hand-on to the conversation screen and the badge broadcasts.
 */
package com.oblezo.android.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.ixlator.android.cmpnsclient.service.CmpnsService;
import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.engine.xmpp.contact.XMPPContact;
import com.oblezo.android.engine.xmpp.db.XMPPContactsTable;
import com.oblezo.android.pico.CallingActivity;
import com.oblezo.android.pico.DialPadActivity;
import com.oblezo.android.pico.LaunchRecentsActivity;
import com.oblezo.android.pico.LaunchTabActivity;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.RecentCallsActivity;
import com.oblezo.android.pico.SettingsActivity;
import com.oblezo.android.pico.SplashActivity;
import com.oblezo.android.pico.keypad.CallsTable;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.receivers.CommercialMessageReceiver;
import com.oblezo.android.pico.xmpp.XMPPConversationActivity;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each notification NotificationUtils posts: its id, icon and text, and the screen (or receiver) its
 * tap opens; then the branches that post it differently, and the launcher badge broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationUtilsTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * A singleton shared by every test in this class, so state it holds carries over between tests
	 * unless setUp clears it.
	 */
	private final NotificationUtils nu = NotificationUtils.getInstance();
	private NotificationManager nm;

	@Before
	public void setUp() {
		nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// When this flag is true, setRegisterState(true) shows the amber indicator instead of the
		// green one.
		MVPhoneCommands.isSipAlgNetwork = false;
		// With ACTIVE, a missed call opens LaunchRecentsActivity; with CLOSED, it opens
		// SplashActivity instead, as branchesPostDifferentTargetsIconsAndTexts shows.
		LoginManager.setAppState(LoginManager.AppLoginState.ACTIVE);
		nu.removeNotificationCall();
	}

	private Notification posted(int id) {
		// Returns null when nothing with that id is posted; the removal checks depend on this.
		return shadowOf(nm).getNotification(id);
	}

	/** The intent the notification's tap sends. */
	private static Intent tap(Notification n) {
		// Reads the Intent the PendingIntent was built from, without sending it.
		return shadowOf(n.contentIntent).getSavedIntent();
	}

	private static String title(Notification n) {
		// String.valueOf turns a missing extra into "null", so a mismatch fails the equality check
		// instead of throwing.
		return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
	}

	private static String text(Notification n) {
		return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	private void check(int id, int icon, String title, String text, Class<?> screen) {
		Notification n = posted(id);
		assertEquals("icon of " + id, icon, n.icon);
		assertEquals("title of " + id, title, title(n));
		assertEquals("text of " + id, text, text(n));
		// A null screen means the notification must have no tap action at all.
		if (screen == null) {
			assertNull(n.contentIntent);
		} else {
			assertEquals("screen of " + id, screen.getName(), tap(n).getComponent().getClassName());
		}
	}

	@Test
	public void eachNotificationShowsItsIconAndTextAndOpensItsScreen() {
		String desktop = app.getString(R.string.desktop_name);

		// The unregistered state is posted under id 171 with the red indicator, and a tap opens
		// SplashActivity.
		nu.setRegisterState(false);
		check(171, R.drawable.indicator_red, desktop, app.getString(R.string.app_notification_body_unregistered), SplashActivity.class);
		nu.addNotificationCall(DialPadActivity.class, "0501");
		check(172, R.drawable.icon_connected_phone, app.getString(R.string.app_name), "0501", DialPadActivity.class);
		// The call's number travels in the RemoteUID extra.
		assertEquals("0501", tap(posted(172)).getStringExtra("RemoteUID"));
		nu.addNotificationMissedCall("Bob");
		check(173, R.drawable.icon_missed_call, desktop, app.getString(R.string.app_notification_missed_call) + ": Bob",
				LaunchRecentsActivity.class);
		nu.addNotificationIncomingMessage();
		check(174, R.drawable.icon_incoming_message, app.getString(R.string.notification_incoming_message_label_title),
				app.getString(R.string.notification_incoming_message_label_msg), DialPadActivity.class);
		nu.addNotificationPush(CmpnsService.PushState.SUCCESS);
		// The push notification is checked field by field because its tap target is not compared
		// here.
		assertEquals(R.drawable.pico_small_logo_green, posted(175).icon);
		assertEquals("Push state", title(posted(175)));
		assertEquals("SUCCESS", text(posted(175)));
		nu.addNotificationXMPPNewMessage("carol@chat.test", "hi");
		check(176, R.drawable.pico_small_logo_green, "carol", "hi", SplashActivity.class);
		assertEquals("carol@chat.test", tap(posted(176)).getStringExtra(NotificationUtils.NOTIFICATION_MESSAGE));
		nu.addNotificationXMPPNewJoiner("dave joined");
		check(177, R.drawable.pico_small_logo_green, desktop, "dave joined", SplashActivity.class);
		// Joiner and message notifications both open SplashActivity; the NOTIFICATION_MESSAGE
		// extra tells them apart.
		assertEquals(NotificationUtils.XMPP_NEW_JOINER, tap(posted(177)).getStringExtra(NotificationUtils.NOTIFICATION_MESSAGE));
		nu.addNotificationCommercialPopup(new CommercialMessageObject(CommercialMessageObject.CommercialMessageType.OTHER,
				"1", null, "Hi", "Promo", "http://x"));
		check(178, R.drawable.push_message_notification_icon, "Promo", "Hi", CommercialMessageReceiver.class);
		// The commercial popup's tap is a broadcast to CommercialMessageReceiver, not an activity
		// start.
		assertTrue(shadowOf(posted(178).contentIntent).isBroadcastIntent());
		nu.showMacNotification(true);
		// The MAC address notification has no tap action.
		check(179, R.drawable.alert_icon, app.getString(R.string.mac_address_notification_success),
				app.getString(R.string.mac_address_subtext_sucess), null);
		nu.showNotificationNewVoicemail(true, 2);
		check(180, R.drawable.ic_stat_communication_voicemail, app.getString(R.string.new_voicemail_title),
				app.getString(R.string.new_voicemail_msg1) + " 2 " + app.getString(R.string.new_voicemail_msg3), CallingActivity.class);
		assertEquals(app.getString(R.string.voice_mail_number), tap(posted(180)).getStringExtra("phone_number"));
		nu.addNotificationUpdate("2.0", "http://127.0.0.1/pico.apk");
		Notification update = posted(181);
		assertEquals(R.drawable.ic_action_get_app, update.icon);
		assertEquals(app.getString(R.string.notification_update_title), title(update));
		// The update notification opens its download URL with ACTION_VIEW rather than a screen of
		// the app.
		assertEquals(Intent.ACTION_VIEW, tap(update).getAction());
		assertEquals("http://127.0.0.1/pico.apk", tap(update).getDataString());
		nu.addNotificationNlp();
		check(182, R.drawable.pico_small_logo_green, desktop, "NLP", LaunchTabActivity.class);
		// LaunchTabActivity receives the tab to open as a Class in the tab_class extra.
		assertEquals(SettingsActivity.class, tap(posted(182)).getSerializableExtra("tab_class"));
		// Ids 171 through 182 give 12 notifications, one per call above.
		assertEquals(12, shadowOf(nm).size());
	}

	@Test
	public void registrationNotificationFollowsTheEnginesLoginStateOnAnOpenScreen() throws Exception {
		// A DialPadActivity is open while the engine logs in and out.
		Robolectric.buildActivity(DialPadActivity.class).setup();
		MVPhoneCommands.updateAccount("1001", "1001", "pw", "Alice", "sip.test", null, "127.0.0.1", 5060);
		MVPhoneCommands.login();
		// The login's effect is posted to the main looper, so the looper is idled before id 171 is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.drawable.indicator_green, posted(171).icon);
		MVPhoneCommands.logout();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.drawable.indicator_red, posted(171).icon);
	}

	@Test
	public void branchesPostDifferentTargetsIconsAndTexts() {
		String desktop = app.getString(R.string.desktop_name);
		// with the application closed the missed calls open the start screen, which goes on to the recent calls
		LoginManager.setAppState(LoginManager.AppLoginState.CLOSED);
		// Two stored missed calls make the text "2 " followed by the plural string, not the
		// caller's number.
		CallsTable.getInstance().addCall("0501", CallsTable.MISSED_TYPE, 1);
		CallsTable.getInstance().addCall("0502", CallsTable.MISSED_TYPE, 2);
		nu.addNotificationMissedCall("0502");
		check(173, R.drawable.icon_missed_call, desktop, "2 " + app.getString(R.string.app_notification_missed_calls), SplashActivity.class);
		// first_activity_to_display names the screen SplashActivity should go on to.
		assertEquals(RecentCallsActivity.class.getName(), tap(posted(173)).getStringExtra("first_activity_to_display"));

		nu.setRegisterState(true);
		assertEquals(R.drawable.indicator_green, posted(171).icon);
		// startsWith is used because the registered text may have more after the base string.
		assertTrue(text(posted(171)).startsWith(app.getString(R.string.app_notification_body_registered)));
		MVPhoneCommands.isSipAlgNetwork = true;
		nu.setRegisterState(true);
		// With the SIP ALG flag set, the same registered state shows amber.
		assertEquals(R.drawable.indicator_amber, posted(171).icon);
		nu.removeRegisterState();
		// removeRegisterState cancels id 171 entirely.
		assertNull(posted(171));

		// the call's duration updates keep the first call's screen
		nu.addCustomNotificationCall(DialPadActivity.class, "0503", "00:01");
		// The second update names CallingActivity, yet the icon and tap target stay those of the
		// first call.
		nu.addCustomNotificationCall(CallingActivity.class, "0503", "00:02");
		assertEquals(R.drawable.icon_connected_phone, posted(172).icon);
		assertEquals(DialPadActivity.class.getName(), tap(posted(172)).getComponent().getClassName());

		XMPPContactsTable.getInstance().addContact(new XMPPContact("erin@chat.test", "Erin", false));
		nu.addNotificationXMPPNewMessage("erin@chat.test", "hello");
		// Once the address is a stored contact, its name replaces the address as the title.
		assertEquals("Erin", title(posted(176)));

		nu.showMacNotification(false);
		check(179, R.drawable.alert_icon, app.getString(R.string.mac_address_notification_fail),
				app.getString(R.string.mac_address_subtext_fail), null);

		String number = app.getString(R.string.voice_mail_number);
		nu.showNotificationNewVoicemail(true, 1);
		// A count of 1 uses msg2 instead of msg3; a count of 0 shows the no-count string and the
		// voicemail number.
		assertEquals(app.getString(R.string.new_voicemail_msg1) + " 1 " + app.getString(R.string.new_voicemail_msg2), text(posted(180)));
		nu.showNotificationNewVoicemail(true, 0);
		assertEquals(app.getString(R.string.new_voicemail_msg_no_count) + " " + number, text(posted(180)));
		nu.showNotificationNewVoicemail(false, 3);
		// Passing false removes id 180 whatever the count.
		assertNull(posted(180));

		final boolean[] settingsTold = { false };
		// nlpCallback is static; it is set back to null right after use so later tests do not call
		// into this anonymous object.
		NotificationUtils.nlpCallback = new SettingsActivity.NlpCallback() {
			public void onchange() {
				settingsTold[0] = true;
			}
		};
		nu.addNotificationNlp();
		NotificationUtils.nlpCallback = null;
		assertTrue(settingsTold[0]);

		nu.addNotificationPush(CmpnsService.PushState.FAILURE);
		// FAILURE gets the red logo, and the state's name becomes the text.
		assertEquals(R.drawable.pico_small_logo_red, posted(175).icon);
		assertEquals("FAILURE", text(posted(175)));
	}

	@Test
	public void nextCallsNotificationOpensItsCallAndPushStateCanBeTapped() {
		nu.addCustomNotificationCall(DialPadActivity.class, "0503", "00:01");
		// After the call notification is removed, a new call must carry its own number, 0504, and
		// not the earlier 0503.
		nu.removeNotificationCall();
		nu.addCustomNotificationCall(CallingActivity.class, "0504", "00:01");
		assertEquals("0504", tap(posted(172)).getStringExtra("RemoteUID"));
		// the plain call notification takes over the request code; the next update must not keep the cancelled tap
		nu.addNotificationCall(CallingActivity.class, "0505");
		nu.addCustomNotificationCall(CallingActivity.class, "0505", "00:02");
		// A cancelled PendingIntent would do nothing on tap; the update has to post a live one
		// carrying the latest number.
		assertFalse(shadowOf(posted(172).contentIntent).isCanceled());
		assertEquals("0505", tap(posted(172)).getStringExtra("RemoteUID"));

		nu.addNotificationPush(CmpnsService.PushState.SUCCESS);
		// The push notification also has a tap intent.
		assertNotNull(tap(posted(175)));
	}

	@Test
	public void chatNotificationOpensTheConversationOnTheMainScreen() {
		nu.addNotificationXMPPNewMessage("carol@chat.test", "hi");
		// the start hands the tap's extras on to the main screen
		PicoStartTab main = Robolectric.buildActivity(PicoStartTab.class,
				new Intent(app, PicoStartTab.class).putExtras(tap(posted(176)))).setup().get();
		// PicoStartTab, started with the tap's extras, goes on to XMPPConversationActivity with
		// the address in EXTRA_JID.
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(XMPPConversationActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("carol@chat.test", next.getStringExtra(XMPPConversationActivity.EXTRA_JID));
	}

	@Test
	public void badgeCountIsBroadcastForTheLauncherScreen() {
		// Each call sends one BADGE_COUNT_UPDATE broadcast, and resetBadge sends a count of 0. The
		// package and class extras name SplashActivity, and the -1 default exposes a missing
		// count.
		nu.setBadge(3);
		nu.resetBadge();
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals(2, sent.size());
		assertEquals("android.intent.action.BADGE_COUNT_UPDATE", sent.get(0).getAction());
		assertEquals(3, sent.get(0).getIntExtra("badge_count", -1));
		assertEquals(app.getPackageName(), sent.get(0).getStringExtra("badge_count_package_name"));
		assertEquals(SplashActivity.class.getName(), sent.get(0).getStringExtra("badge_count_class_name"));
		assertEquals(0, sent.get(1).getIntExtra("badge_count", -1));
	}
}
