/*
 * Drives push handling end to end under Robolectric, first GCM registration during an SBB login
 * with its token upload to a local CmmsServer, then each push form as Android delivers it. push
 * sends a RECEIVE broadcast, starts the GCMIntentService that the receiver asked for, and idles
 * every looper so the forwarded START broadcast is handled too. The tests then read posted
 * notifications, preferences, engine registration and started activities. cleanStart swaps the
 * AsyncTask executor for the background list, so server work runs only when runBackground drains
 * it, and it clears the statics that would otherwise carry an earlier test's application or
 * accounts.
 */
package com.oblezo.android.pico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ixlator.android.cmmsclient.api.CmmsApiLoginResponse;
import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.notification.NotificationUtils;
import com.oblezo.android.pico.c2dm.C2dmCallParams;
import com.oblezo.android.pico.data.OfflineMode;
import com.oblezo.android.pico.gcm.GCMWrapper;
import com.oblezo.android.pico.keypad.CallsTable;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.login.sbb.SBBLoginActivity;
import com.oblezo.android.pico.paltel.CMMSClrwParser;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.receivers.CmpnsStartReceiver;
import com.oblezo.stubs.cmms.CmmsServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * GCM registration reaching the login's push-token upload, and each push message delivered as
 * Android delivers it: a RECEIVE broadcast through the GCM receiver and GCMIntentService, and the
 * START broadcast GCMWrapper sends on to CmpnsMessageHandler.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * The shadow of this application records the broadcasts, started services and started
     * activities that the assertions read back.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the overridden AsyncTask executor and emptied only by runBackground, so a test can
     * see queued work without running it (one queued task after the reload push).
     */
    private final List<Runnable> background = new ArrayList<Runnable>();

    /**
     * Runs before each test; the executor has to be replaced before any activity or push queues an
     * AsyncTask, or that task would run on the default executor outside the test's control.
     */
    @Before
    public void cleanStart() throws Exception {
        // the login's server steps wait until the test points CMMS at its stand-in
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        // singletons of earlier tests hold their application
        for (Object[] f : new Object[][] { { NotificationUtils.class, "notificationManager" }, { CallsTable.class, "instance" } }) {
            // Each pair names a class and one of its static fields; getDeclaredField finds it
            // whatever its visibility, and a wrong name throws NoSuchFieldException, which fails
            // setup instead of leaving stale state.
            Field field = ((Class<?>) f[0]).getDeclaredField((String) f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        // Other static state that a test can leave behind: the NLP callback, the current activity,
        // the stored configuration and the engine's accounts.
        NotificationUtils.nlpCallback = null;
        PhApp.setCurrentActivity(null);
        LoginManager.setClrw(null);
        MVPhoneCommands.clearAccounts();
    }

    /**
     * Tasks run first in, first out, and the main looper is idled after each one so its completion
     * callbacks run; these may queue further tasks, so the loop goes on until one of them queues
     * nothing.
     */
    private void runBackground() {
        while (!background.isEmpty()) {
            background.remove(0).run();
            ShadowLooper.idleMainLooper();
        }
    }

    /** A GCM push: the RECEIVE broadcast, the service the GCM receiver starts, its worker thread. */
    private void push(String... extras) {
        // setPackage keeps the broadcast inside this application; extras come as name and value
        // pairs, so push("messageType", "c.a.n.l") adds one extra, and an odd count would throw on
        // extras[i + 1].
        Intent receive = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName());
        for (int i = 0; i < extras.length; i += 2)
            receive.putExtra(extras[i], extras[i + 1]);
        app.sendBroadcast(receive);
        // Delivers the broadcast, so the GCM receiver runs and asks for the service to start.
        ShadowLooper.idleMainLooper();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), service.getComponent().getClassName());
        // Robolectric only records a started service, so the test creates it from the captured
        // intent and delivers one start command with flags 0 and start id 1.
        Robolectric.buildService(GCMIntentService.class, service).create().startCommand(0, 1);
        // Idling all loopers, not just the main one, lets the service's worker thread handle the
        // message it was given.
        for (Looper looper : ShadowLooper.getAllLoopers())
            shadowOf(looper).idle();
        ShadowLooper.idleMainLooper(); // the START broadcast
    }

    /**
     * Returns null when nothing is posted under that id, which is how tests check that a
     * notification was cancelled.
     */
    private Notification notification(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /**
     * Null when the extra is absent, so a missing title or text fails the assertEquals with an
     * expected string rather than throwing.
     */
    private static String text(Notification n, String key) {
        CharSequence text = n.extras.getCharSequence(key);
        return text == null ? null : text.toString();
    }

    /** Stores the login configuration of the CMMS stand-in's user alice, as a login leaves it. */
    private static void storeLogin() throws Exception {
        // Reads the fixture file relative to the working directory; users.alice.login has the
        // shape of a CMMS login response.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(new File("stubs/data/cmms/cmms.json").toPath()), "UTF-8"));
        // The response is parsed into a configuration and saved through OfflineMode, here built
        // with a null argument, so a later initClrwSettings finds it as if a login had run.
        new OfflineMode(null).saveClrw(CMMSClrwParser.parse(new CmmsApiLoginResponse(data.getJSONObject("users").getJSONObject("alice").getJSONObject("login"))));
    }

    /** The SBB login of a signed-up user, with CMMS at the stand-in. */
    private SBBLoginActivity login(CmmsServer server) {
        // setup runs the activity up to resume, and its server tasks wait in background;
        // CmmsApi.init has to come before runBackground, or those tasks would use the CMMS address
        // the application was configured with.
        SBBLoginActivity login = Robolectric.buildActivity(SBBLoginActivity.class).setup().get();
        CmmsApi.init(app, new String[] { server.getUrl() }, app.getString(R.string.cmms_base_url_version),
                app.getString(R.string.cmms_end_point));
        runBackground();
        return login;
    }

    @Test
    public void loginRegistersWithGcmAndUploadsTheRegistrationId() throws Exception {
        CmmsServer server = new CmmsServer(new File("stubs/data/cmms"), 0);
        try {
            // Marks the user as already signed up, so the login goes straight through to the main
            // screen.
            Prefs.setUserName("alice");
            Prefs2.setBoolean(Prefs2.PF.CMMS_LOGGED_IN, true);
            SBBLoginActivity login = login(server);
            // GCM's REGISTRATION broadcast reaches the application's GCM service
            Intent registration = shadowOf(app).getNextStartedService();
            assertEquals(GCMIntentService.class.getName(), registration.getComponent().getClassName());
            // The id that GCMWrapper keeps has to match the one carried by the REGISTRATION intent
            // the service got, and its prefix is checked against the sender id resource.
            String regId = GCMWrapper.getInstance().getRegistrationId();
            assertEquals(regId, registration.getStringExtra("registration_id"));
            assertTrue(regId.startsWith("local-" + app.getString(R.string.c2dm_sender_id)));

            // The server's record of the user and the local preference both hold the uploaded
            // token.
            assertEquals(regId, server.data().getJSONObject("users").getJSONObject("alice").getString("pushToken"));
            assertEquals(regId, Prefs2.getString(Prefs2.PF.PALTEL_PUSH_TOKEN));
            assertEquals(PicoStartTab.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

            // the next login keeps the registration and, the id unchanged, sends nothing
            int requests = server.requests.size();
            SBBLoginActivity again = login(server);
            assertEquals(regId, GCMWrapper.getInstance().getRegistrationId());
            assertEquals(PicoStartTab.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
            for (String request : server.requests.subList(requests, server.requests.size()))
                assertFalse(request, request.contains("/push?"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void reloadConfigurationPushLogsOutAndClosesTheApplication() throws Exception {
        // The stored configuration plus initClrwSettings registers the engine, which the assertion
        // below checks, so the push's effect on registration can be seen.
        storeLogin();
        LoginManager.initClrwSettings();
        Prefs.setAppOpen(true);
        assertTrue(MVPhoneCommands.isRegistered());

        // After this push the engine is no longer registered and the application is marked closed.
        push("messageType", "c.a.n.r.c");
        assertFalse(MVPhoneCommands.isRegistered());
        assertFalse(Prefs.isAppOpen());
        // the silent login by IMEI is on its way
        assertEquals(1, background.size());
    }

    @Test
    public void commercialPushPostsItsNotificationAndATapShowsThePopup() throws Exception {
        Robolectric.buildActivity(AccountActivity.class).setup();
        push("messageType", "c.a.n.c", "id", "7", "header", "Promo", "body", "Half price", "url", "http://127.0.0.1/offer");
        // The test finds the commercial message under notification id 178.
        Notification n = notification(178);
        assertEquals("Promo", text(n, Notification.EXTRA_TITLE));
        assertEquals("Half price", text(n, Notification.EXTRA_TEXT));

        // Sending the content intent stands in for the user's tap; idling then runs the
        // PendingIntent's target, which shows the popup and removes the notification.
        n.contentIntent.send();
        ShadowLooper.idleMainLooper();
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(popup.isShowing());
        assertEquals("Promo", ((TextView) popup.findViewById(R.id.commercial_popup_title)).getText().toString());
        assertEquals("Half price", ((TextView) popup.findViewById(R.id.commercial_popup_message)).getText().toString());
        // The open button is visible for this message, which carries a url extra.
        assertEquals(View.VISIBLE, popup.findViewById(R.id.popup_open_button).getVisibility());
        assertNull(notification(178));

        // the BEZEQ form of a commercial message
        push("messageId", "8", "title", "News", "text", "Read more");
        assertEquals("News", text(notification(178), Notification.EXTRA_TITLE));
    }

    @Test
    public void missedCallPushRecordsTheCallAndShowsTheMissedCalls() {
        // The number from the f extra is added to the missed calls and appears after the localized
        // label and ": " in notification 173.
        push("messageType", "c.a.n.m.c", "f", "0501234567");
        assertEquals(1, CallsTable.getInstance().getMissedCallsCount());
        assertEquals(app.getString(R.string.app_notification_missed_call) + ": 0501234567", text(notification(173), Notification.EXTRA_TEXT));

        // the short form only syncs: the call log's missed calls are shown again, none is added
        NotificationUtils.getInstance().removeNotificationMissedCall();
        push("type", "m");
        assertEquals(1, CallsTable.getInstance().getMissedCallsCount());
        assertNotNull(notification(173));
    }

    @Test
    public void xmppPushesNotifyTheMessageUnlessTheApplicationIsOpenAndTheJoiner() {
        // The notification title is bob, the part of the jid before the @.
        push("messageType", "c.a.n.i.m", "jid", "bob@127.0.0.1", "body", "Hello");
        Notification message = notification(176);
        assertEquals("bob", text(message, Notification.EXTRA_TITLE));
        assertEquals("Hello", text(message, Notification.EXTRA_TEXT));
        // the chat's JID and body go to this application's START receiver alone
        for (Intent sent : shadowOf(app).getBroadcastIntents())
            if (CmpnsStartReceiver.ACTION_START.equals(sent.getAction()))
                assertEquals(app.getPackageName(), sent.getPackage());

        NotificationUtils.getInstance().removeNotificationXMPP();
        // With the application marked open, the same kind of push posts nothing under id 176.
        Prefs.setAppOpen(true);
        push("messageType", "c.a.n.i.m", "jid", "bob@127.0.0.1", "body", "Again");
        assertNull(notification(176));

        // This messageType posts under id 177 even though the application is still marked open.
        push("messageType", "c.a.n.n.j", "body", "Carol joined");
        assertEquals("Carol joined", text(notification(177), Notification.EXTRA_TEXT));
    }

    @Test
    public void numberPortabilityPushNotifiesAndShowsTheSettingsRow() {
        // The same activity instance is checked before and after the push, so the row has to
        // become visible on a screen that is already showing, without reopening it.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(View.GONE, settings.findViewById(R.id.LinearLayout_nlp).getVisibility());

        push("messageType", "c.a.n.l");
        assertTrue(Prefs2.getBoolean(Prefs2.PF.PEERLESS_NLP));
        assertEquals("NLP", text(notification(182), Notification.EXTRA_TEXT));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.LinearLayout_nlp).getVisibility());
    }

    @Test
    public void incomingCallPushWithTheApplicationClosedStoresTheCallAndOpensTheMainScreen() {
        // The push is sent while the application is not marked open; the call's fields are stored
        // as push-mode call parameters.
        push("messageType", "c.a.n.i.c", "callId", "abc", "callerId", "0501234567", "localTag", "l1", "remoteTag", "r1",
                "MvpnsSipHost", "127.0.0.1", "MvpnsSipPort", "5070", "SswTransportType", "UDP");
        assertTrue(Prefs.getPushMode());
        assertTrue(Prefs.getPushModeCallState());
        C2dmCallParams params = Prefs.getPushModeCallParams();
        assertEquals("abc", params.getCallId());
        assertEquals("127.0.0.1", params.getMvpnsSipHost());
        assertEquals("5070", params.getMvpnsSipPort());
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(PicoStartTab.class.getName(), main.getComponent().getClassName());
        // assertEquals on the whole flag set, so any extra flag on the main-screen intent fails
        // the test.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP, main.getFlags());
    }

    @Test
    public void incomingCallPushWithTheApplicationOpenStartsThePushCall() throws Exception {
        // Unlike the closed case, a stored configuration is needed here because the login runs
        // while handling the push.
        storeLogin();
        Prefs.setAppOpen(true);
        // the short form: a call push without a messageType
        push("type", "c", "callId", "abc", "callerId", "0501234567", "MvpnsSipHost", "127.0.0.1", "MvpnsSipPort", "5070",
                "SswTransportType", "UDP");
        assertTrue(Prefs2.getBoolean(Prefs2.PF.PUSH_CALL_IN_FOREGROUND));
        // the login took the push's proxy, once
        assertFalse(Prefs.getPushMode());
        // The account string carries the port from MvpnsSipPort, so the login used the push's
        // proxy rather than the stored one; the account is shown as the failure message.
        assertTrue(MVPhoneCommands.getAccount(), MVPhoneCommands.getAccount().contains(":5070/"));
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(PicoStartTab.class.getName(), main.getComponent().getClassName());
    }
}
