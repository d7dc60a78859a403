/*
 * Runs ConnectivityService and DialerService directly through doWakefulWork after setting the
 * shadow ConnectivityManager's active network. Every test starts with alice's saved login
 * configuration applied and the phone neither initialized nor registered. The connectivity tests
 * read their outcome from the stored connection type, the MVPhoneCommands flags, dialogs,
 * notifications and the local CmmsServer's request log. The server's connection policy applies
 * when the local policy is NONE, and a local policy can reject a network on its own. The dialer
 * test follows started intents from the service to the dial pad and on to the calling screen.
 */
package com.oblezo.android.pico.intentservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.EditText;

import com.ixlator.android.cmmsclient.api.CmmsApiLoginResponse;
import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.pico.CallingActivity;
import com.oblezo.android.pico.DialPadActivity;
import com.oblezo.android.pico.PhApp;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.data.OfflineMode;
import com.oblezo.android.pico.gcm.MissedCall.MissedCalls;
import com.oblezo.android.pico.login.ConnectionManager;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.paltel.CMMSClrwParser;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.stubs.cmms.CmmsServer;
import com.oblezo.ws.hostlynx.services.distribution.DistributionEnums;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The connectivity service on a lost and on a returned network, and the dialer service handing an
 * intercepted call to the dial pad (CoreWiringTest covers the broadcasts that start them).
 */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private CmmsServer server;

    @Before
    public void setUp() throws Exception {
        server = new CmmsServer(new File("stubs/data/cmms"), 0);
        // CmmsApi is pointed at the local server, so calls made during the connectivity work reach
        // it.
        CmmsApi.init(app, new String[] { server.getUrl() }, "v1", "Paltel");
        // alice's remembered login, applied as at a start
        LoginManager.setClrw(null);
        // Reads the server's own data file, so the saved login is the same one the server returns
        // for alice. OfflineMode stores it as a remembered login without logging in.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(new File("stubs/data/cmms/cmms.json").toPath()), "UTF-8"));
        new OfflineMode(null).saveClrw(CMMSClrwParser.parse(new CmmsApiLoginResponse(data.getJSONObject("users").getJSONObject("alice").getJSONObject("login"))));
        LoginManager.initClrwSettings();
        // Both flags start false, so a test sees registration only if the connectivity work did
        // it.
        MVPhoneCommands.setRegisteredState(false);
        MVPhoneCommands.setPhoneInitialized(false);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A negative type means no active network; any other type sets a connected NetworkInfo of
        // that type.
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static void connectivityChanged() {
        Intent intent = new Intent();
        // The service is created and its work run on the test thread, which skips the broadcast.
        // Idling the main looper then lets the dialogs and UI work the service posted run before
        // the assertions.
        Robolectric.buildService(ConnectivityService.class, intent).create().get().doWakefulWork(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void lostWifiShowsTheWifiLossDialogOnceOverTheMainScreen() {
        // A main screen exists so the dialog has an activity to show over.
        Robolectric.buildActivity(PicoStartTab.class).setup();
        Prefs.setConnectionType(ConnectivityManager.TYPE_WIFI);
        network(-1);

        connectivityChanged();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.wifi_loss_title), shadowOf(dialog).getTitle().toString());
        // -1 is stored for "no network", which is why the second run below finds no Wi-Fi to lose.
        assertEquals(-1, Prefs.getConnectionType());
        dialog.dismiss();

        // the last network is no longer Wi-Fi: no dialog
        connectivityChanged();
        // The latest dialog is still the dismissed one, so no new dialog was created.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void returnedAllowedNetworkRegistersAgainSyncsMissedCallsAndChecksContacts() throws Exception {
        Prefs.setLocalConnectionPolicy(ConnectionManager.LocalConnectionPolicy.NONE); // the server's policy applies
        // Address book use is allowed and a user name is set before the network returns, which is
        // what this test needs for the contacts check against /addressBook.
        Prefs2.setBoolean(Prefs2.PF.PALTEL_ALLOW_ADDRESSBOOK, true);
        Prefs.setUserName("alice");
        MissedCalls.addMissedCall("0501234567", System.currentTimeMillis());
        network(ConnectivityManager.TYPE_WIFI);

        connectivityChanged();

        assertEquals(ConnectivityManager.TYPE_WIFI, Prefs.getConnectionType());
        assertTrue(MVPhoneCommands.isPhoneInitialized());
        assertTrue(MVPhoneCommands.isRegistered());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(173));
        // The address book request can arrive after the work returns, so the log is polled every
        // 20 ms for up to 5 seconds before the final assertion.
        long end = System.currentTimeMillis() + 5000;
        while (!requested("/addressBook") && System.currentTimeMillis() < end)
            Thread.sleep(20);
        assertTrue(requested("/addressBook"));
    }

    private boolean requested(String path) {
        // The list is read while holding its monitor, because requests can still be arriving while
        // the test polls.
        synchronized (server.requests) {
            for (String request : server.requests)
                if (request.contains(path))
                    return true;
        }
        return false;
    }

    @Test
    public void networkTheServersPolicyRejectsStaysLoggedOut() {
        Prefs.setLocalConnectionPolicy(ConnectionManager.LocalConnectionPolicy.NONE);
        // The server configuration's policy is WIFI_ONLY and the phone is logged in first.
        // Returning on mobile must leave both flags false, while the mobile type is still stored.
        LoginManager.getClrw().getCc().setCpl(DistributionEnums.ConnectionPolicy.WIFI_ONLY);
        MVPhoneCommands.login();
        network(ConnectivityManager.TYPE_MOBILE);

        connectivityChanged();

        assertFalse(MVPhoneCommands.isRegistered());
        assertFalse(MVPhoneCommands.isPhoneInitialized());
        assertEquals(ConnectivityManager.TYPE_MOBILE, Prefs.getConnectionType());
    }

    @Test
    public void networkTheUsersPolicyRejectsStaysLoggedOut() {
        // Here the user's local WIFI_ONLY policy alone rejects the mobile network.
        Prefs.setLocalConnectionPolicy(ConnectionManager.LocalConnectionPolicy.WIFI_ONLY);
        MVPhoneCommands.login();
        network(ConnectivityManager.TYPE_MOBILE);

        connectivityChanged();

        assertFalse(MVPhoneCommands.isRegistered());
        assertFalse(MVPhoneCommands.isPhoneInitialized());
    }

    @Test
    public void interceptedCallOpensTheDialPadWithItsNumber() {
        // The intercepted number reaches the service through this static field.
        PhApp.natvieCallPhoneNumber = "0501234567";
        Intent intent = new Intent();
        Robolectric.buildService(DialerService.class, intent).create().get().doWakefulWork(intent);

        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(DialPadActivity.class.getName(), dial.getComponent().getClassName());
        // NEW_TASK is required because the activity is started from a service rather than an
        // activity.
        assertTrue((dial.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(PhApp.isFromNativeCaller);
        // Building the dial pad with that intent puts the number in its field and starts the
        // calling screen with the number as the phone_number extra.
        DialPadActivity pad = Robolectric.buildActivity(DialPadActivity.class, dial).setup().get();
        assertEquals("0501234567", ((EditText) pad.findViewById(R.id.dialpad_number_et)).getText().toString());
        Intent call = shadowOf(pad).getNextStartedActivity();
        assertEquals(CallingActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("0501234567", call.getStringExtra("phone_number"));
    }
}
