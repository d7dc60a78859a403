/*
 * Tests the CMMS keep-alive against a local CmmsServer whose JSON data each test edits before one
 * timer period runs. login() applies a user's configuration the way the login screens finish it,
 * and that either starts the keep-alive or leaves it off. keepAliveRuns() then executes one period
 * of the timer task on its own thread and drains the main looper, so the client has acted on the
 * server's answer before the assertions. The server's request log, the registration state, Prefs
 * and the next started activity show what the client did. setUp and tearDown reset static state
 * and stop the timer so no test carries state into the next.
 */
package com.oblezo.android.pico.cmms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.RingtoneActivity;
import com.oblezo.android.pico.SplashActivity;
import com.oblezo.android.pico.login.BaseCmmsLoginActivity;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.login.UpdateManager;
import com.oblezo.android.pico.paltel.CMMSClrwParser;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.stubs.cmms.CmmsServer;

import java.io.File;
import java.net.URI;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The CMMS keep-alive against the CMMS stand-in: a login whose configuration enables it starts it,
 * and the server's answers drive what the client does.
 */
@RunWith(RobolectricTestRunner.class)
public class CmmsKeepAliveTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private CmmsServer server;

	@Before
	public void setUp() throws Exception {
		// the reload's silent login re-reads the CMMS address from the resources
		server = new CmmsServer(new File("stubs/data/cmms"), URI.create(app.getResources().getStringArray(R.array.cmms_urls)[0]).getPort());
		// AsyncTasks run inline on the calling thread, so any work the keep-alive hands to them is
		// finished when keepAliveRuns returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Login state is static and survives between tests in one JVM. Clearing the configuration,
		// the accounts and any pending update link starts each test logged out with no update on
		// offer.
		LoginManager.setClrw(null);
		MVPhoneCommands.clearAccounts();
		UpdateManager.getInstance().setUpdateVersionLink(null);
	}

	@After
	public void tearDown() {
		// getInstance can be null when a test never logged in. Stopping the timer keeps a real
		// period from firing after the server below has stopped.
		if (CmmsKeepAlive.getInstance() != null)
			CmmsKeepAlive.getInstance().stopTimer();
		ShadowPausedAsyncTask.reset();
		server.stop();
	}

	/** The user's login as the CMMS login screens finish it; its configuration is applied. */
	private void login(String user) throws Exception {
		Prefs.setUserName(user);
		BaseCmmsLoginActivity.initCMMS(app, false);
		// The login response comes from the server and is parsed into the configuration, which
		// initClrwSettings then applies. The first test shows that this step starts the keep-alive
		// when the user's attributes enable it.
		LoginManager.setClrw(CMMSClrwParser.parse(CmmsApi.login(user)));
		LoginManager.initClrwSettings();
		// no wait between a failed keep-alive and its retry
		LoginManager.getClrw().setAttribute("cms.keep.alive.resubmit.interval", "0");
	}

	/** What the keep-alive timer runs each period, on a timer thread. */
	private static void keepAliveRuns() throws Exception {
		// Builds the anonymous class CmmsKeepAlive$1 through its constructor that takes the
		// enclosing CmmsKeepAlive. The cast below relies on that class being the keep-alive's
		// TimerTask, so adding an anonymous class ahead of it in CmmsKeepAlive breaks this helper.
		java.lang.reflect.Constructor<?> task = Class.forName(CmmsKeepAlive.class.getName() + "$1").getDeclaredConstructor(CmmsKeepAlive.class);
		task.setAccessible(true);
		// Running the task on a separate thread stands in for the timer thread. join waits up to
		// 10 seconds, and idling the main looper afterwards runs anything the task posted to the
		// UI thread before the caller asserts.
		Thread timer = new Thread((TimerTask) task.newInstance(CmmsKeepAlive.getInstance()));
		timer.start();
		timer.join(10000);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Counts keep-alive calls in the server's request log by their path, so a retry shows up as a
	 * second match.
	 */
	private int keepAlives() {
		int n = 0;
		for (String request : server.requests)
			if (request.contains("/keepAlive?"))
				n++;
		return n;
	}

	/**
	 * Returns the JSON object the server answers from, so edits made through it change the
	 * server's next response.
	 */
	private JSONObject user(String name) throws Exception {
		return server.data().getJSONObject("users").getJSONObject(name);
	}

	@Test
	public void loginStartsTheKeepAliveWhenItsConfigurationEnablesIt() throws Exception {
		login("alice");
		assertTrue(CmmsKeepAlive.getInstance().iskeepAliveActive());
		assertTrue(MVPhoneCommands.isRegistered());

		keepAliveRuns();
		// A successful period sends exactly one keep-alive.
		assertEquals(1, keepAlives());
		// the server has nothing to say
		assertTrue(MVPhoneCommands.isRegistered());
		assertNull(shadowOf(app).getNextStartedActivity());

		// The running timer is stopped before the second login, so only the new configuration
		// decides whether the keep-alive is active.
		CmmsKeepAlive.getInstance().stopTimer();
		// Setting the enabled attribute to the string "false" in the user's login attributes makes
		// the next login return a configuration that leaves the keep-alive off.
		user("alice").getJSONObject("login").getJSONObject("attributes").put("com.ixlator.cmms.application.client.keep.alive.enabled", "false");
		login("alice");
		assertFalse(CmmsKeepAlive.getInstance().iskeepAliveActive());
	}

	@Test
	public void reloadConfigurationLogsOutAndLogsInSilentlyByImei() throws Exception {
		login("alice");
		// Raising the user's configurationVersion on the server leads to the reload this test
		// checks: a logout, a silent login by device id, and the main screen.
		user("alice").put("configurationVersion", "4");
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// This device id is what the silent login sends to getUserByImei. The server answers with
		// a different user, so the username and the account change after the reload.
		shadowOf(tm).setDeviceId("356938035643809"); // peer's phone
		// An open screen that the reload must finish.
		RingtoneActivity open = Robolectric.buildActivity(RingtoneActivity.class).create().get();
		final CountDownLatch loggedOut = new CountDownLatch(1);
		// The latch counts down when account 0 logs out. Awaiting it allows for a logout that
		// completes after keepAliveRuns has returned.
		MVPhoneCommands.setLogoutCallback(0, loggedOut::countDown);

		keepAliveRuns();
		assertTrue(loggedOut.await(2, TimeUnit.SECONDS));
		assertTrue(open.isFinishing());
		assertTrue(server.requests.toString().contains("GET /cmms/v1/Paltel/getUserByImei"));
		assertEquals("peer", Prefs.getUsername());
		assertTrue(MVPhoneCommands.getAccount().startsWith("1003@"));
		assertTrue(MVPhoneCommands.isRegistered());
		Intent main = shadowOf(app).getNextStartedActivity();
		assertEquals(PicoStartTab.class.getName(), main.getComponent().getClassName());
	}

	@Test
	public void signOffLogsOutAndRestartsAtTheStart() throws Exception {
		login("alice");
		// Remember-me must survive the sign-off, while the app-open and push-service flags are
		// cleared.
		Prefs.setRememberMe(true);
		// Recording a different device for the user on the server leads to the sign-off checked
		// below, which ends at the splash screen.
		user("alice").put("deviceId", "another-device");

		keepAliveRuns();
		assertFalse(MVPhoneCommands.isRegistered());
		assertFalse(Prefs.isAppOpen());
		assertFalse(Prefs.isPushServiceEnabled());
		assertTrue(Prefs.getRememberMe());
		Intent start = shadowOf(app).getNextStartedActivity();
		assertEquals(SplashActivity.class.getName(), start.getComponent().getClassName());
	}

	@Test
	public void updateOffersTheLinkAndCriticalUpdateReloads() throws Exception {
		login("alice");
		// A newer version in the server's update data makes the answer carry a download link. The
		// link is stored and posted as notification 181, whose intent opens it, and registration
		// is untouched.
		server.data().getJSONObject("update").put("version", "2.0");
		keepAliveRuns();
		assertEquals("http://127.0.0.1/pico.apk", UpdateManager.getInstance().getUpdateVersionLink());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("http://127.0.0.1/pico.apk", shadowOf(shadowOf(nm).getNotification(181).contentIntent).getSavedIntent().getDataString());
		assertTrue(MVPhoneCommands.isRegistered());

		// The notification and the stored link are cleared first, so the critical run can show
		// that it neither offers the link again nor posts the notification.
		nm.cancelAll();
		UpdateManager.getInstance().setUpdateVersionLink(null);
		// Once the update is marked critical, the client reloads instead: it unregisters and
		// requests the silent login by device id.
		server.data().getJSONObject("update").put("critical", true);
		keepAliveRuns();
		assertFalse(MVPhoneCommands.isRegistered());
		assertTrue(server.requests.toString().contains("getUserByImei"));
		assertNull(UpdateManager.getInstance().getUpdateVersionLink());
		assertNull(shadowOf(nm).getNotification(181));
	}

	@Test
	public void failedKeepAliveIsRetriedOnce() throws Exception {
		login("alice");
		// Removing the user from the server data makes the keep-alive fail. Because login() sets
		// the resubmit interval to 0, the single retry happens within the same period, which gives
		// exactly two requests.
		server.data().getJSONObject("users").remove("alice");
		keepAliveRuns();
		assertEquals(2, keepAlives());
		// with no answer the client goes on as it was
		assertTrue(MVPhoneCommands.isRegistered());
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
