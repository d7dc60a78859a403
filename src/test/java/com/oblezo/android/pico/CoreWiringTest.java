/*
 * Sends real broadcasts through the Robolectric application and checks that the receivers PhApp
 * registers and the manifest's call interception react. A connectivity change starts
 * ConnectivityService only once an account exists. A push START broadcast sets the PEERLESS_NLP
 * preference. An intercepted outgoing call is taken over and handed to DialerService. Each
 * broadcast is followed by idling the main looper so receivers run before the assertions. A last
 * test checks that the local connection policy is read and written as a single int preference.
 */
package com.oblezo.android.pico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.pico.intentservice.ConnectivityService;
import com.oblezo.android.pico.intentservice.DialerService;
import com.oblezo.android.pico.login.ConnectionManager;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.preferences.PrefsEnum;
import com.oblezo.android.pico.receivers.OutCallReceiver;
import com.oblezo.mvutil.enums.TransportType;

/**
 * The parts the program itself must start: the receivers PhApp registers and the manifest's call
 * interception, and the one stored local connection policy.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreWiringTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void connectivityChangeAfterALoginStartsConnectivityService() throws Exception {
        // before any login the change is not handed on
        MVPhoneCommands.clearAccounts();
        // With no account stored, the change is ignored and getNextStartedService returns null.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());

        // Storing an account is enough here; no login call is made before the second broadcast.
        MVPhoneCommands.updateAccount("alice", "alice", "pw", "Alice", "pico", TransportType.UDP, "127.0.0.1", 5060);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ConnectivityService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void pushStartBroadcastReachesTheMessageHandler() {
        // The message is a JSON object whose messageType attribute picks the handling; this one is
        // expected to set PEERLESS_NLP.
        app.sendBroadcast(new Intent("com.ixlator.android.cmpns.action.START").putExtra("message",
                "{\"id\":\"1\",\"attributes\":[{\"name\":\"messageType\",\"value\":\"c.a.n.l\"}]}"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Prefs2.getBoolean(Prefs2.PF.PEERLESS_NLP));
    }

    @Test
    public void interceptedCallIsHandedToTheDialer() {
        // Interception needs both the stored preference and the enabled intent filter before the
        // check reports true.
        Prefs.setCallInterceptionEnabled(PrefsEnum.CallInterceptionState.ENABLED_BY_USER);
        OutCallReceiver.setCallInterceptionIntentFilter(true);
        assertTrue(OutCallReceiver.checkIfCallInterceptionIsEnabled(app));

        // Starts with a non-null marker so a null result proves the receiver cleared the result
        // data.
        final String[] result = { "not set" };
        // An ordered broadcast with a final receiver, as the system sends outgoing calls; the
        // initial result data is the number itself.
        app.sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER,
                "0501234567"), null, new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        result[0] = getResultData();
                    }
                }, null, Activity.RESULT_OK, "0501234567", null);
        shadowOf(Looper.getMainLooper()).idle();

        // Null result data means the native dialer places no call.
        assertNull(result[0]);
        // The number is kept in PhApp's static natvieCallPhoneNumber field for the dialer.
        assertEquals("0501234567", PhApp.natvieCallPhoneNumber);
        assertEquals(DialerService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Disabling the filter makes the check report false again.
        OutCallReceiver.setCallInterceptionIntentFilter(false);
        assertTrue(!OutCallReceiver.checkIfCallInterceptionIsEnabled(app));
    }

    @Test
    public void localConnectionPolicyIsOneStoredValue() {
        // With nothing stored, the policy reads as NONE.
        assertEquals(ConnectionManager.LocalConnectionPolicy.NONE, Prefs.getLocalConnectionPolicy());
        // The stored int 2 reads back as WIFI_ONLY.
        Prefs2.setInt(Prefs2.PF.LOCAL_CONNECTION_POLICY, 2); // the CMS default, as LoginManager stores it
        assertEquals(ConnectionManager.LocalConnectionPolicy.WIFI_ONLY, Prefs.getLocalConnectionPolicy());
        Prefs.setLocalConnectionPolicy(ConnectionManager.LocalConnectionPolicy.BOTH_NETWORKS);
        // Writing BOTH_NETWORKS stores the int 4 under the same key.
        assertEquals(4, Prefs2.getInt(Prefs2.PF.LOCAL_CONNECTION_POLICY));
    }
}
