/*
 * Tests the settings tab of the main screen with the fixture user logged in. Before each test the
 * saved configuration registers the engine, a local CmmsServer and CmsServer are started, and the
 * device is activated at the CMS for NUMBER. Each test opens the tab through PicoStartTab's tab
 * host and drives it with clicks. It then answers dialogs by title, with Builds.settle before and
 * after each answer, and checks preferences, engine registration, started activities and the
 * requests either server received. build swaps in another build's resource values, and the tab is
 * opened again afterwards so it reads them.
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
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import com.ixlator.android.cmmsclient.api.CmmsApiLoginResponse;
import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.data.Enums;
import com.oblezo.android.pico.data.OfflineMode;
import com.oblezo.android.pico.genericlogin.LoginClassification;
import com.oblezo.android.pico.login.ConnectionManager;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.login.UPCEmbeddedBrowserActivity;
import com.oblezo.android.pico.paltel.CMMSClrwParser;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.preferences.PrefsEnum;
import com.oblezo.android.pico.receivers.OutCallReceiver;
import com.oblezo.android.pico.uicallbacks.CallBackHandler;
import com.oblezo.stubs.cmms.CmmsServer;
import com.oblezo.ws.manager.CmsWrapper;

import com.oblezo.stubs.cms.CmsServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The settings tab of the main screen, logged in as the CMMS stand-in's user alice: its rows as the
 * build's flags and the stored settings say, its switches and sub-screens, logout by each method,
 * reset against the CMS stand-in and the update check against the CMMS stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Stored as the customer id and used for the CMS activation; the logout tests check whether it
     * is still stored afterwards.
     */
    private static final String NUMBER = "+12015550123";

    private final Application app = RuntimeEnvironment.getApplication();
    private CmmsServer cmms;
    private CmsServer cms;

    /**
     * The configuration is saved and applied before the servers start, so the assertion that the
     * engine is registered does not depend on either server.
     */
    @Before
    public void loggedIn() throws Exception {
        Builds.pauseTasks();
        LoginManager.setClrw(null);
        LoginManager.loginMethod = LoginClassification.LoginMethod.PICO_LOGIN;
        MVPhoneCommands.clearAccounts();
        MVPhoneCommands.isSipAlgNetwork = false;
        // what the CMMS login of alice leaves stored
        JSONObject data = new JSONObject(new String(Files.readAllBytes(new File("stubs/data/cmms/cmms.json").toPath()), "UTF-8"));
        new OfflineMode(null).saveClrw(CMMSClrwParser.parse(new CmmsApiLoginResponse(data.getJSONObject("users").getJSONObject("alice").getJSONObject("login"))));
        Prefs.setRememberMe(true);
        Prefs.setUserName("alice");
        Prefs.setCustomerId(NUMBER);
        Prefs2.setString(Prefs2.PF.UPC_DOMAIN, "nettv");
        LoginManager.initClrwSettings();
        assertTrue(MVPhoneCommands.isRegistered());

        cmms = new CmmsServer(new File("stubs/data/cmms"), 0);
        // The version and end point given here, together with the user name below, form the path
        // prefix that the address book sync is checked against: POST /cmms/v1/Paltel/alice/.
        CmmsApi.init(app, new String[] { cmms.getUrl() }, "v1", "Paltel");
        CmmsApi.setUserName("alice");
        cms = new CmsServer(new File("stubs/data/cms"), 0);
        // The base URL is built from whatever port the CmsServer reports, so it matches the server
        // just started.
        String base = "http://127.0.0.1:" + cms.getPort() + "/cms";
        CmsWrapper.setCMSVersion(CmsWrapper.CMSVersion.version5JSON);
        CmsWrapper.init(base, base, app, "demo", new ArrayList<String>(), true);
        CmsWrapper.setUseBase64Headers(false);
        // the CMS activation of the device for alice's number
        CmsWrapper.getToken();
        CmsWrapper.validateUser("AT1");
        CmsWrapper.setUniqueUserIdentifier(CmsWrapper.activate(NUMBER).getUniqueUserIdentifier());
    }

    /**
     * Runs even when a test fails; some tests have stopped a server already.
     */
    @After
    public void stop() {
        cmms.stop();
        cms.stop();
    }

    /** Another build's values (Builds.use), which the screens read as well. */
    private static void build(Object... idsAndValues) {
        Builds.use(idsAndValues);
        // The screens read PhApp.customResource, so it is set again from the context after
        // Builds.use changes the values.
        PhApp.customResource = AndroidAdapter.getContext().getResources();
    }

    /** The settings tab as the main screen holds it. */
    private SettingsActivity open() {
        // The tab's intent comes from the tab host spec whose tag is the SettingsActivity class
        // name, so the tab starts with the extras the main screen gives it.
        PicoStartTab main = Robolectric.buildActivity(PicoStartTab.class).setup().get();
        Intent intent = shadowOf(shadowOf(main.tabHost).getSpecByTag(SettingsActivity.class.getName())).getContentAsIntent();
        ActivityController<SettingsActivity> tab = Robolectric.buildActivity(SettingsActivity.class, intent);
        // The parent is set before setup, so the tab's creation code already sees PicoStartTab as
        // its parent.
        shadowOf(tab.get()).setParent(main);
        SettingsActivity settings = tab.setup().get();
        // Clearing the recorded activities means the next getNextStartedActivity returns only what
        // a later click started.
        shadowOf(app).clearNextStartedActivities();
        return settings;
    }

    /**
     * Polls up to 250 times at 20 ms intervals, about five seconds, for work done off the main
     * thread, then idles the main looper so posted UI updates run before the final check.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++)
            Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    private static boolean shown(SettingsActivity s, int id) {
        return s.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(SettingsActivity s, int id) {
        return ((TextView) s.findViewById(id)).getText().toString();
    }

    /**
     * performClick returns false when the view has no click listener, so a dead row fails here;
     * the result is null when the click starts no activity.
     */
    private Intent click(SettingsActivity s, int id) {
        assertTrue(s.findViewById(id).performClick());
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    /** The switch shows the stored setting, and a click turns it over. */
    private static void toggles(SettingsActivity s, int id, BooleanSupplier setting) {
        // The switch must start out matching the stored setting; after one click the setting must
        // read the opposite value.
        boolean was = setting.getAsBoolean();
        assertEquals(was, ((CompoundButton) s.findViewById(id)).isChecked());
        s.findViewById(id).performClick();
        assertEquals(!was, setting.getAsBoolean());
    }

    /** Presses a button of the dialog in front, which must have this title. */
    private void answer(String title, int button) {
        Builds.settle();
        // The latest dialog has to carry the expected title, so a different popup in front fails
        // before any button is pressed.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        dialog.getButton(button).performClick();
        Builds.settle();
    }

    @Test
    public void rowsShowAsTheFlagsAndStoredSettingsSay() {
        SettingsActivity s = open();
        // The status row reads connected, since setup registered the engine.
        assertEquals(s.getString(R.string.upc_connected), text(s, R.id.settings_statusTV));
        assertEquals("Alice", text(s, R.id.settings_my_numberTV));
        // rows alice's configuration has not offered
        for (int row : new int[] { R.id.linearLayout_startup, R.id.linearLayout_stun, R.id.linearLayout_number_manipulation,
                R.id.LinearLayout_nlp })
            assertFalse(s.getResources().getResourceEntryName(row), shown(s, row));
        // rows this build's flags hide: Facebook, the Pelephone rows, the exit screen, the address book,
        // reset and service management (no CMS login)
        for (int row : new int[] { R.id.LinearLayout_facebook, R.id.LinearLayout_pelephone_in, R.id.LinearLayout_fulltc_pelephone,
                R.id.LinearLayout_shutdown, R.id.linearLayout_cmms_contacts, R.id.LinearLayout_reset_settings,
                R.id.LinearLayout_app_man_settings })
            assertFalse(shown(s, row));

        // Turning on these stored settings should make the rows asserted hidden above appear once
        // the tab is opened again.
        Prefs.setEnableAutoStartupModeChange(true);
        Prefs2.setEnum(Prefs2.PEF.STUN_SETTING, Enums.UserControlled.USER_CONTROLLED);
        Prefs2.setBoolean(Prefs2.PF.NUMBER_MANIPULATION_VISIBLE, true);
        Prefs2.setBoolean(Prefs2.PF.PEERLESS_NLP, true);
        s = open();
        for (int row : new int[] { R.id.LinearLayout_application_on, R.id.LinearLayout_3g_on, R.id.linearLayout_startup,
                R.id.linearLayout_stun, R.id.linearLayout_number_manipulation, R.id.linearLayout_home_and_go,
                R.id.linearLayout_call_interception, R.id.linearLayout_cmms, R.id.LinearLayout_call_ringtone,
                R.id.LinearLayout_chat_ringtone, R.id.LinearLayout_choose_language, R.id.LinearLayout_balance, R.id.LinearLayout_nlp,
                R.id.LinearLayout_webpage, R.id.LinearLayout_update_settings, R.id.LinearLayout_logout_settings })
            assertTrue(s.getResources().getResourceEntryName(row), shown(s, row));
        // The language button's label includes the current language.
        assertEquals("Language: English", text(s, R.id.Button_choose_language));
        assertEquals(s.getString(R.string.settings_call_interception_state_disabled), text(s, R.id.settings_call_interceptionTV));

        // a build with Facebook (the Pelephone IN row: PelephoneInTest)
        build(R.string.enable_facebook_settings, "1", R.string.facebook_app_id, "123");
        // With a stored Facebook token the row's status shows the logout text.
        Prefs2.setString(Prefs2.PF.FACEBOOK_TOKEN, "fb");
        s = open();
        assertTrue(shown(s, R.id.LinearLayout_facebook));
        assertEquals(s.getString(R.string.facebook_logout), text(s, R.id.status_facebook));
    }

    @Test
    public void switchesChangeTheirSettingsAndTheEngine() throws Exception {
        Prefs.setEnableAutoStartupModeChange(true);
        Prefs2.setEnum(Prefs2.PEF.STUN_SETTING, Enums.UserControlled.USER_CONTROLLED);
        Prefs2.setBoolean(Prefs2.PF.NUMBER_MANIPULATION_VISIBLE, true);
        Prefs.setLocalConnectionPolicy(ConnectionManager.LocalConnectionPolicy.WIFI_ONLY);
        SettingsActivity s = open();

        // application off: the engine logs out; on: it logs in
        s.findViewById(R.id.settings_application_on_off_cb).performClick();
        // The click's logout runs off the main thread, so the test waits for both the
        // unregistration and the stored flag before reading the status text.
        await(() -> !MVPhoneCommands.isRegistered() && !Prefs.getEnableApllicationOnModeChange());
        assertEquals(s.getString(R.string.upc_disconnected), text(s, R.id.settings_statusTV));
        s.findViewById(R.id.settings_application_on_off_cb).performClick();
        await(() -> MVPhoneCommands.isRegistered() && Prefs.getEnableApllicationOnModeChange());
        assertEquals(s.getString(R.string.upc_connected), text(s, R.id.settings_statusTV));

        // mobile data: Wi-Fi only becomes both networks, and the engine logs in again
        assertTrue(s.findViewById(R.id.settings_3g_on_off_cb).isEnabled());
        // Registration is marked off first, so waiting for isRegistered proves that the data
        // switch logged in again.
        MVPhoneCommands.setRegisteredState(false);
        s.findViewById(R.id.settings_3g_on_off_cb).performClick();
        assertEquals(ConnectionManager.LocalConnectionPolicy.BOTH_NETWORKS, Prefs.getLocalConnectionPolicy());
        await(MVPhoneCommands::isRegistered);

        toggles(s, R.id.settings_startup_cb, Prefs::isAutoStartupMode);
        toggles(s, R.id.settings_stun_cb, () -> Prefs2.getBoolean(Prefs2.PF.STUN_ENABLED));
        toggles(s, R.id.settings_number_manipulation_cb, () -> Prefs2.getBoolean(Prefs2.PF.NUMBER_MANIPULATION_SELECTED));
        // Toggling number manipulation also sets its INIT flag.
        assertTrue(Prefs2.getBoolean(Prefs2.PF.NUMBER_MANIPULATION_INIT));

        // Home & Go registers again
        MVPhoneCommands.setRegisteredState(false);
        s.findViewById(R.id.settings_home_and_go_cb).performClick();
        assertTrue(Prefs2.getBoolean(Prefs2.PF.HOME_AND_GO_ENABLED));
        assertTrue(MVPhoneCommands.isRegistered());

        // call interception turns the outgoing-call receiver on
        s.findViewById(R.id.settings_call_interception_cb).performClick();
        // The click sets the state to ENABLED_BY_USER, and OutCallReceiver then reports
        // interception as on.
        assertEquals(PrefsEnum.CallInterceptionState.ENABLED_BY_USER, Prefs.isCallInterceptionEnabled());
        assertTrue(OutCallReceiver.checkIfCallInterceptionIsEnabled(app));
        assertEquals(s.getString(R.string.settings_call_interception_state_enabled), text(s, R.id.settings_call_interceptionTV));

        // the address book switch (its row hidden) allows the book and syncs it with the CMMS server
        s.findViewById(R.id.settings_cmms_contacts_cb).performClick();
        assertTrue(Prefs2.getBoolean(Prefs2.PF.PALTEL_ALLOW_ADDRESSBOOK));
        await(() -> cmms.requests.stream().anyMatch(r -> r.startsWith("POST /cmms/v1/Paltel/alice/")
                && r.contains("/addressBook")));
    }

    @Test
    public void subScreenButtonsOpenTheirScreens() throws Exception {
        Prefs2.setBoolean(Prefs2.PF.PEERLESS_NLP, true);
        build(R.string.enable_facebook_settings, "1", R.string.facebook_app_id, "123");
        SettingsActivity s = open();
        // Each row holds a view id, the activity its click must start and, optionally, the name
        // and value of an extra that intent must carry.
        Object[][] buttons = { { R.id.email_btn, InviteActivity.class, "INVITE_METHOD", "EMAIL" },
                { R.id.sms_btn, InviteActivity.class, "INVITE_METHOD", "SMS" },
                { R.id.Button_call_ringtone, RingtoneActivity.class, "XMPP_RING", false },
                { R.id.Button_chat_ringtone, RingtoneActivity.class, "XMPP_RING", true },
                { R.id.Button_choose_language, ChooseLanguageActivity.class },
                { R.id.Button_balance, BalanceActivity.class },
                { R.id.LinearLayout_facebook_fill, FacebookActivity.class },
                { R.id.Button_fulltc, UPCEmbeddedBrowserActivity.class, "Embedded-Type", "FULLTC" },
                { R.id.Button_webpage, WebPageActivity.class },
                { R.id.Button_network_settings, NetworkSettingsActivity.class },
                { R.id.Button_codec_settings, CodecActivity.class },
                { R.id.Button_audio_engine_settings, AudioEngineSettingsActivity.class },
                { R.id.Button_support, SupportActivity.class },
                { R.id.Button_app_man_settings, AuthenticateUserActivity.class },
                { R.id.Button_viral_settings, ViralDistributionActivity.class },
                { R.id.Button_help_settings, UPCEmbeddedBrowserActivity.class, "Embedded-Type", "HELP_SETTINGS" },
                { R.id.Button_about_settings, UPCAboutContentActivity.class } };
        for (Object[] b : buttons) {
            // The resource entry name is used as the failure message, so a failing row names its
            // button.
            Intent next = click(s, (Integer) b[0]);
            String name = s.getResources().getResourceEntryName((Integer) b[0]);
            assertEquals(name, ((Class<?>) b[1]).getName(), next.getComponent().getClassName());
            if (b.length > 2)
                assertEquals(name, b[3], next.getExtras().get((String) b[2]));
            // the screen starts
            assertNotNull(name, Robolectric.buildActivity(((Class<?>) b[1]).asSubclass(android.app.Activity.class), next).setup().get());
        }
        // After the screens have settled, FacebookActivity has set its static callback.
        Builds.settle(); // the screens' own server calls
        assertNotNull(FacebookActivity.callback);

        // the NLP row (a reload notice came by push): yes removes the notice and reloads the configuration
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The START broadcast's message JSON has the messageType c.a.n.l, which posts a notice;
        // the count taken afterwards lets the test check that answering yes removes exactly one.
        app.sendBroadcast(new Intent("com.ixlator.android.cmpns.action.START").putExtra("message",
                "{\"id\":\"1\",\"attributes\":[{\"name\":\"messageType\",\"value\":\"c.a.n.l\"}]}"));
        shadowOf(Looper.getMainLooper()).idle();
        int notices = shadowOf(nm).size();
        click(s, R.id.LinearLayout_nlp);
        answer(s.getString(R.string.nlp_reset_title), DialogInterface.BUTTON_POSITIVE);
        assertEquals(notices - 1, shadowOf(nm).size());
        // Answering yes also unregisters the engine and marks the application closed.
        assertFalse(MVPhoneCommands.isRegistered());
        assertFalse(Prefs.isAppOpen());
    }

    @Test
    public void logoutByEachMethod() {
        // standby (method 0), remembered: the phone stays registered, the screens close
        build(R.string.method_exit_screen_on_close_button, "0");
        SettingsActivity s = open();
        click(s, R.id.Button_logout_settings);
        answer(s.getString(R.string.exit_warning_standby_title), DialogInterface.BUTTON_POSITIVE);
        assertTrue(s.isFinishing() && !Prefs.isAppOpen() && MVPhoneCommands.isRegistered());
        assertEquals(NUMBER, Prefs.getCustomerId());

        // shut down (method 1), not remembered: logged out, the cached user forgotten
        build(R.string.method_exit_screen_on_close_button, "1");
        // With remember me off, shutting down clears the stored customer id as well.
        Prefs.setRememberMe(false);
        s = open();
        click(s, R.id.Button_logout_settings);
        answer(s.getString(R.string.exit_warning_shutdown_title), DialogInterface.BUTTON_POSITIVE);
        assertTrue(s.isFinishing() && !MVPhoneCommands.isRegistered());
        assertNull(Prefs.getCustomerId());

        // log out (method 2) without CMMS: everything cleared and the login shown again
        build(R.string.cmms_enable, "0");
        Prefs.setRememberMe(true);
        Prefs.setCustomerId(NUMBER);
        MVPhoneCommands.login();
        s = open();
        click(s, R.id.Button_logout_settings);
        answer(s.getString(R.string.exit_warning_signout_title), DialogInterface.BUTTON_POSITIVE);
        assertTrue(s.isFinishing() && !MVPhoneCommands.isRegistered() && !Prefs.getRememberMe());
        assertNull(Prefs.getCustomerId());
        assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Nothing reaches the CmmsServer in these three logouts, which the empty request list
        // checks.
        assertTrue(cmms.requests.isEmpty());
    }

    @Test
    public void cmmsLogoutDisconnectsFacebookOrShowsTheServersError() throws Exception {
        Prefs2.setString(Prefs2.PF.FACEBOOK_TOKEN, "fb");
        SettingsActivity s = open();
        click(s, R.id.Button_logout_settings);
        answer(s.getString(R.string.exit_warning_signout_title), DialogInterface.BUTTON_POSITIVE);
        // The CMMS logout empties the user's socialNetworks on the server and clears the local
        // Facebook token and customer id.
        assertEquals(0, cmms.data().getJSONObject("users").getJSONObject("alice").getJSONArray("socialNetworks").length());
        assertNull(Prefs2.getString(Prefs2.PF.FACEBOOK_TOKEN));
        assertNull(Prefs.getCustomerId());

        // the server is down: the error popup, and the local logout once it is answered
        cmms.stop();
        Prefs.setCustomerId(NUMBER);
        Prefs2.setString(Prefs2.PF.FACEBOOK_TOKEN, "fb");
        s = open();
        click(s, R.id.Button_logout_settings);
        answer(s.getString(R.string.exit_warning_signout_title), DialogInterface.BUTTON_POSITIVE);
        assertEquals(NUMBER, Prefs.getCustomerId());
        answer(s.getString(R.string.exit_error_title), DialogInterface.BUTTON_NEGATIVE);
        assertNull(Prefs.getCustomerId());
        assertNull(Prefs2.getString(Prefs2.PF.FACEBOOK_TOKEN));
    }

    @Test
    public void resetRegistersWithTheNewAccountOrStartsAgain() {
        SettingsActivity s = open();
        click(s, R.id.Button_reset_settings);
        // The reset asks for confirmation and then reports success; afterwards the engine is
        // registered again and the tab stays open.
        answer(s.getString(R.string.reset_confirm_popup_title), DialogInterface.BUTTON_POSITIVE);
        answer(s.getString(R.string.reset_success_popup_title), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(MVPhoneCommands.isRegistered());
        assertFalse(s.isFinishing());

        // the server goes away while the phone unregisters: the login after the reset fails
        CallBackHandler.LoginStateChangeGUI serverGone = () -> cms.stop();
        CallBackHandler.registerLoginStateChangeGUICallBack(serverGone);
        try {
            click(s, R.id.Button_reset_settings);
            answer(s.getString(R.string.reset_confirm_popup_title), DialogInterface.BUTTON_POSITIVE);
        } finally {
            CallBackHandler.unregisterLoginStateChangeGUICallBack(serverGone);
        }
        assertTrue(s.isFinishing());
        assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void resetRefusedAsThePasswordChanged() throws Exception {
        // With a domain other than the one set in setup, the reset ends in the password changed
        // dialog; afterwards remember me is off and the engine unregistered.
        Prefs2.setString(Prefs2.PF.UPC_DOMAIN, "otherdomain");
        SettingsActivity s = open();
        click(s, R.id.Button_reset_settings);
        answer(s.getString(R.string.reset_confirm_popup_title), DialogInterface.BUTTON_POSITIVE);
        answer(s.getString(R.string.password_changed_title), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(Prefs.getRememberMe());
        assertFalse(MVPhoneCommands.isRegistered());
    }

    @Test
    public void checkForUpdates() throws Exception {
        SettingsActivity s = open();
        click(s, R.id.Button_update_settings);
        // With the server's stored update data, the check ends in the no update dialog.
        answer(s.getString(R.string.popup_no_update_title), DialogInterface.BUTTON_NEGATIVE);

        // Raising the version on the server turns the next check into the update dialog, whose
        // positive button opens the download link with ACTION_VIEW.
        cmms.data().getJSONObject("update").put("version", "1.1");
        click(s, R.id.Button_update_settings);
        answer(s.getString(R.string.popup_update_title), DialogInterface.BUTTON_POSITIVE);
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1/pico.apk", view.getDataString());

        // With the server stopped, the check ends in the connection error dialog.
        cmms.stop();
        click(s, R.id.Button_update_settings);
        answer(s.getString(R.string.connection_error_title), DialogInterface.BUTTON_NEGATIVE);
    }
}
