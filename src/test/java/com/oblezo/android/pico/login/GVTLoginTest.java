/*
 * Drives the GVT-branded login end to end under Robolectric against a local CmsServer, checking
 * screen hand-offs, stored preferences, the phone engine's account and what the server recorded.
 * The @Before method points the CMS and token service build resources at that server and resets
 * static login state, because LoginManager, MVPhoneCommands and ResourceManager keep values across
 * tests in one process. startFromLauncher and portalGives walk the splash, login and portal
 * screens in order, calling Builds.settle after each step so the work it started finishes before
 * the asserts. Each test then checks one outcome: a completed login followed by an automatic
 * relogin, a critical update that closes the app, and a refused access token.
 */
package com.oblezo.android.pico.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.pico.Builds;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.SplashActivity;
import com.oblezo.android.pico.gcm.GCMWrapper;
import com.oblezo.android.pico.genericlogin.LoginClassification;
import com.oblezo.android.pico.genericlogin.gvt.GVTPortalActivity;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.resource.ResourceManager;
import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;

import com.oblezo.stubs.cms.CmsServer;

import java.io.File;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The GVT build's login, from the launcher through its login screen and the portal to the main
 * screen, against the CMS stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class GVTLoginTest {

    /**
     * The application's shadow records activities started with the application context;
     * portalGives looks up the portal there, and the relogin check expects nothing there.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private CmsServer cms;
    /**
     * Set by startFromLauncher; each later call replaces it, so the asserts after a second launch
     * read the new login screen's started activities and views.
     */
    private UPCLoginActivity login;

    @Before
    public void gvtBuild() throws Exception {
        // Port 0 lets the server choose a free port; getPort then returns the real one, which goes
        // into the URL below.
        cms = new CmsServer(new File("stubs/data/cms"), 0);
        String url = "http://127.0.0.1:" + cms.getPort() + "/cms";
        // Builds.use takes resource id and value pairs: branding GVT_CLIENT, cmms_enable "0", and
        // both the CMS and token service URLs set to the local server.
        Builds.use(R.string.login_branding_type, "GVT_CLIENT", R.string.cmms_enable, "0", R.string.cms, url,
                R.string.token_service, url);
        Builds.pauseTasks();
        // Static state survives between tests, so a clrw or login method left by an earlier test
        // would change which path the launch takes.
        LoginManager.setClrw(null);
        // Starting from PICO_LOGIN lets the first test's UPC_LOGIN assertion show that the login
        // itself set the method.
        LoginManager.loginMethod = LoginClassification.LoginMethod.PICO_LOGIN;
        MVPhoneCommands.clearAccounts();
        ResourceManager.getInstance().setCurrentSto(null);
    }

    @After
    public void stop() {
        // Stopped after every test so its port is released even when a test fails.
        cms.stop();
    }

    /** From the launcher to the login screen, through its token and language file steps. */
    private void startFromLauncher() {
        // setup runs the create, start and resume lifecycle; the splash chooses the next screen,
        // which is checked before the login screen is built from that same intent.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(UPCLoginActivity.class.getName(), next.getComponent().getClassName());
        login = Robolectric.buildActivity(UPCLoginActivity.class, next).setup().get();
        // Lets the token and language-file steps finish, so callers can assert on their results.
        Builds.settle();
    }

    /** From the launcher to the portal; the portal then hands back the access token. */
    private void portalGives(String accessToken) {
        startFromLauncher();
        // "en" shows the language-file step ran during the launch.
        assertEquals("en", Prefs2.getString(Prefs2.PF.LAST_LANGUAGE_FILE));

        // The portal intent is read from the application's shadow, not the login activity's.
        Intent portalIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(GVTPortalActivity.class.getName(), portalIntent.getComponent().getClassName());
        GVTPortalActivity portal = Robolectric.buildActivity(GVTPortalActivity.class, portalIntent).setup().get();
        WebView web = (WebView) portal.findViewById(R.id.screen_webview);
        String page = portal.getString(R.string.gvt_portal_url);
        // The portal must load exactly the page configured in gvt_portal_url.
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        // Simulates the portal's redirect: for portalGives("AT1") the URL is the portal page plus
        // "?access_token=AT1"; the client must return true, claiming the navigation, and the
        // portal must then be finishing.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, page + "?access_token=" + accessToken));
        assertTrue(portal.isFinishing());
        // Runs the login work the access token started, so the tests can assert on its result.
        Builds.settle();
    }

    @Test
    public void loginReachesTheMainScreenWithTheAccountRegistered() throws Exception {
        portalGives("AT1");

        Intent main = shadowOf(login).getNextStartedActivity();
        assertEquals(PicoStartTab.class.getName(), main.getComponent().getClassName());
        assertTrue(login.isFinishing());
        // activated, user data sent, the configuration applied to the engine, the push token on the server
        assertEquals("+12015550123", Prefs.getCustomerId());
        assertTrue(Prefs.getSPUuid().length() > 0);
        // Changed from the PICO_LOGIN set in gvtBuild, so the completed login sets it.
        assertEquals(LoginClassification.LoginMethod.UPC_LOGIN, LoginManager.loginMethod);
        assertEquals("1001@sip.test via 127.0.0.1:5060/UDP", MVPhoneCommands.getAccount());
        assertTrue(MVPhoneCommands.isRegistered());
        // cms.account returns the server's record for the token, which shows what the client sent:
        // user data with the phone number and a push token equal to GCM's registration id.
        JSONObject account = cms.account("AT1");
        assertEquals("+12015550123", account.getJSONObject("userData").getString("loginPhoneNumber"));
        assertEquals(GCMWrapper.getInstance().getRegistrationId(), account.getString("pushToken"));
        assertTrue(Prefs.getRememberMe());

        // the next start: the remembered, activated user logs in again without the portal
        MVPhoneCommands.clearAccounts();
        // Only the engine's accounts were cleared and preferences stay, so this launch must
        // register the phone again from the remembered login.
        startFromLauncher();
        assertEquals(PicoStartTab.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // Nothing on the application's shadow means the portal was not opened again.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(MVPhoneCommands.isRegistered());
    }

    @Test
    public void criticalUpdateStopsTheLoginAndClosesTheApp() throws Exception {
        // Sets ua and cu to true, uvfi to "2.0" and a ul link in the server's clrw object for AT1
        // before the login, so the reply carries them.
        cms.account("AT1").getJSONObject("clrw").put("ua", true).put("cu", true).put("uvfi", "2.0")
                .put("ul", "http://127.0.0.1/pico-2.0.apk");
        // With remember-me on, the second launch below takes the path that skips the portal, so
        // the dialog must show there too.
        Prefs.setRememberMe(true); // as an earlier login left it
        portalGives("AT1");

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(login.getString(R.string.critical_update_msg), shadowOf(dialog).getMessage().toString());
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility()); // no "later"
        // The closed state goes with no next screen, no push token on the server and no engine
        // account.
        assertEquals(LoginManager.AppLoginState.CLOSED, LoginManager.getAppState());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(cms.account("AT1").has("pushToken"));
        assertFalse(MVPhoneCommands.isAccountSet());

        // starting again doesn't get past it
        startFromLauncher();
        // The relaunch shows the critical update message again, still without a next screen or an
        // account.
        assertEquals(login.getString(R.string.critical_update_msg), shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(MVPhoneCommands.isAccountSet());
    }

    @Test
    public void unknownAccessTokenFailsWithItsReason() {
        // The server has no account for "nobody", so it refuses the token.
        portalGives("nobody");

        TextView status = (TextView) login.findViewById(R.id.upc_login_status_tv);
        // Expected text is the validation message, a space and the reason code in parentheses,
        // e.g. message + " (" + ACCESS_DENIED code + ")".
        assertEquals(login.getString(R.string.validation_error_msg) + " (" + OperationFailureReasons.ACCESS_DENIED.getCode() + ")",
                status.getText().toString());
        assertEquals(View.VISIBLE, login.findViewById(R.id.upc_login_retry_button).getVisibility());
        assertNull(shadowOf(login).getNextStartedActivity());
        // A failed login stores no customer id.
        assertNull(Prefs.getCustomerId());
    }
}
