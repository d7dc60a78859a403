/*
 * Exercises the title bar of screens built on BasePicoActivity through DialPadActivity, PhApp's
 * current-activity tracking, language and right-to-left layout choice, and the commercial message
 * popup. Each test gets a fresh CmmsServer that CmmsApi points at, and AsyncTask work runs inline,
 * so after the main looper idles the server's answers have been handled. Network, Wi-Fi,
 * registration and XMPP state are set through Robolectric shadows and static fields, and the title
 * bar is made to re-read them by a window focus gain.
 */
package com.oblezo.android.pico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ixlator.android.cmmsclient.api.CmmsApiLoginResponse;
import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.notification.CommercialMessageObject;
import com.oblezo.android.notification.CommercialMessageUtils;
import com.oblezo.android.pico.data.OfflineMode;
import com.oblezo.android.pico.language.LanguageManager;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.paltel.CMMSClrwParser;
import com.oblezo.android.pico.receivers.MVPhoneDataStateListener;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.resource.ResourceManager;
import com.oblezo.android.pico.xmpp.XMPPProfileActivity;
import com.oblezo.stubs.cmms.CmmsServer;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The base activity's title bar (tab mode, a screen in its own window: the dial pad as an intercepted
 * call opens it), its language and layout direction, and the commercial popup.
 */
@RunWith(RobolectricTestRunner.class)
public class TitleBarTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created in setUp and stopped in tearDown, so each test starts on fresh server data; the
     * failure test stops it early to make the toggle's call fail.
     */
    private CmmsServer server;

    @Before
    public void setUp() throws Exception {
        // Accounts, clrw, the SIP ALG flag and the current STO are static, so they are reset to
        // keep an earlier test's registration state out of the icons.
        MVPhoneCommands.clearAccounts();
        LoginManager.setClrw(null);
        MVPhoneCommands.isSipAlgNetwork = false;
        ResourceManager.getInstance().setCurrentSto(null);
        server = new CmmsServer(new File("stubs/data/cmms"), 0);
        CmmsApi.init(app, new String[] { server.getUrl() }, "v1", "Paltel");
        // Runnable::run makes each AsyncTask's background part run on the thread that executes it,
        // so a server call started by a click has finished by the following looper idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Idling after setup runs what the screen posted to the main looper while starting, so the
     * title bar is in its settled state before the first assertion.
     */
    private static DialPadActivity openDialPad() {
        DialPadActivity screen = Robolectric.buildActivity(DialPadActivity.class).setup().get();
        idle();
        return screen;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A negative type leaves no active network, while any other type is given as a connected
     * network of that type; network(-1) below leads to the no-connection icon.
     */
    private void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Icons are compared by the resource id their drawable was created from, so assertions can
     * name drawables instead of comparing images.
     */
    private static int shownIcon(ImageView icon) {
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    /**
     * A focus gain is what makes the title bar re-read connection and registration state, so this
     * takes the place of the screen coming to the front after a change.
     */
    private static void refresh(BasePicoActivity screen) {
        screen.onWindowFocusChanged(true);
    }

    @Test
    public void registrationIconShowsEachStateAndOpensItsInfo() throws Exception {
        network(ConnectivityManager.TYPE_WIFI);
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // A WPA_PSK network with the id addNetwork returned is made the current connection, so the
        // Wi-Fi counts as secured; updateAccount and login then make the account registered.
        WifiConfiguration secured = new WifiConfiguration();
        secured.SSID = "\"home\"";
        secured.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        secured.networkId = wm.addNetwork(secured);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setNetworkId(secured.networkId);
        shadowOf(wm).setConnectionInfo(info);
        MVPhoneCommands.updateAccount("alice", "alice", "pw", "Alice", "sbb", null, "127.0.0.1", 5060);
        MVPhoneCommands.login();

        DialPadActivity screen = openDialPad();
        ImageView icon = (ImageView) screen.findViewById(R.id.title_bar_client_state_iv);
        assertEquals(R.drawable.client_state_wifi_secured_registered, shownIcon(icon));

        icon.performClick();
        Intent infoIntent = shadowOf(screen).getNextStartedActivity();
        // The click starts InfoActivity, and building it from the started intent shows the title
        // that matches the icon's current state.
        InfoActivity infoScreen = Robolectric.buildActivity(InfoActivity.class, infoIntent).setup().get();
        assertEquals(app.getString(R.string.client_state_wifi_secured_registered_info_title),
                ((TextView) infoScreen.findViewById(R.id.screen_title)).getText().toString());

        // an open Wi-Fi network blinks
        secured.allowedKeyManagement.clear();
        // With key management cleared, the same network counts as open and the icon becomes an
        // AnimationDrawable instead of a fixed resource, so shownIcon is not used for this check.
        wm.updateNetwork(secured);
        refresh(screen);
        assertTrue(icon.getDrawable() instanceof AnimationDrawable);

        // Registration and network type are changed one at a time, each followed by refresh:
        // unregistered on Wi-Fi, then unregistered and registered on mobile.
        MVPhoneCommands.setRegisteredState(false);
        refresh(screen);
        assertEquals(R.drawable.client_state_wifi_secured_unregistered, shownIcon(icon));

        network(ConnectivityManager.TYPE_MOBILE);
        refresh(screen);
        assertEquals(R.drawable.client_state_3g_unregistered, shownIcon(icon));
        MVPhoneCommands.setRegisteredState(true);
        refresh(screen);
        assertEquals(R.drawable.client_state_3g_registered, shownIcon(icon));
        // An EDGE data connection while registered on mobile switches to the low-quality icon,
        // whose click passes the message resource as the int extra message_ref.
        MVPhoneDataStateListener.getInstance().onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED,
                TelephonyManager.NETWORK_TYPE_EDGE);
        refresh(screen);
        assertEquals(R.drawable.call_quality_low, shownIcon(icon));
        icon.performClick();
        assertEquals(R.string.client_state_3g_low_registered_info_msg,
                shadowOf(screen).getNextStartedActivity().getIntExtra("message_ref", 0));

        // The SIP ALG flag gives the amber icon over the registered mobile state; since the flag
        // is static, it is reset at once, before the no-connection check.
        MVPhoneCommands.isSipAlgNetwork = true;
        refresh(screen);
        assertEquals(R.drawable.client_state_amber, shownIcon(icon));
        MVPhoneCommands.isSipAlgNetwork = false;

        network(-1);
        refresh(screen);
        assertEquals(R.drawable.client_state_no_connection, shownIcon(icon));
    }

    @Test
    public void xmppIconShowsTheChatConnectionAndOpensTheProfile() {
        // The disconnected state is set before the screen opens; the later connect is checked only
        // after idle, because the change reaches the icon through the main looper.
        XMPPAdapter.getInstance().setConnected(null);
        DialPadActivity screen = openDialPad();
        ImageView xmpp = (ImageView) screen.findViewById(R.id.xmpp_icon);
        assertEquals(View.VISIBLE, xmpp.getVisibility());
        assertEquals(R.drawable.client_state_no_connection, shownIcon(xmpp));

        XMPPAdapter.getInstance().setConnected("alice@pico");
        idle();
        assertEquals(R.drawable.client_state_wifi_secured_registered, shownIcon(xmpp));

        xmpp.performClick();
        assertEquals(XMPPProfileActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Shared setup for both toggle tests: it saves and applies user pele's login configuration,
     * and switches the branding to PELEPHONE_CLIENT with the title-bar option "1". It also enables
     * the dial-pad in button, then checks that the toggle shows and starts unchecked.
     */
    private ToggleButton pelephoneToggle() throws Exception {
        // the Pelephone user's login configuration, as a login leaves it
        JSONObject data = new JSONObject(new String(Files.readAllBytes(new File("stubs/data/cmms/cmms.json").toPath()), "UTF-8"));
        new OfflineMode(null).saveClrw(CMMSClrwParser.parse(new CmmsApiLoginResponse(data.getJSONObject("users").getJSONObject("pele").getJSONObject("login"))));
        LoginManager.initClrwSettings();
        Builds.use(R.string.login_branding_type, "PELEPHONE_CLIENT", R.string.pelephone_in_title_bar_checkbox, "1");
        Prefs2.setString(Prefs2.PF.PELEPHONE_USERNAME, "pele");
        Prefs2.setBoolean(Prefs2.PF.PELEPHONE_IN_DIALPAD_BUTTON_ENABLED, true);
        ToggleButton toggle = (ToggleButton) openDialPad().findViewById(R.id.title_bar_pele_switch);
        assertEquals(View.VISIBLE, toggle.getVisibility());
        assertFalse(toggle.isChecked());
        return toggle;
    }

    @Test
    public void pelephoneInToggleTurnsInOnAtTheServerAndTellsSettings() throws Exception {
        ToggleButton toggle = pelephoneToggle();
        // The settings screen is opened before the click, to show that an already open screen
        // changes its in title from off to on.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        TextView inTitle = (TextView) settings.findViewById(R.id.in_screen_color_text_title);
        assertEquals(app.getString(R.string.pelephone_in_text_off_title), inTitle.getText().toString());

        toggle.performClick();
        idle();

        // A status of 1 for pele in the server data shows that the click reached the server; the
        // pref, the checked toggle and toast popup4 follow from that success.
        assertEquals(1, server.data().getJSONObject("users").getJSONObject("pele").getInt("status"));
        assertTrue(Prefs2.getBoolean(Prefs2.PF.PELEPHONE_IN_ENABLED));
        assertTrue(toggle.isChecked());
        assertEquals(app.getString(R.string.pelephone_dialpad_in_button_popup4), ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.pelephone_in_text_on_title), inTitle.getText().toString());
    }

    @Test
    public void pelephoneInToggleFlipsBackWhenTheServerFails() throws Exception {
        ToggleButton toggle = pelephoneToggle();
        // With the server stopped before the click, the call fails: the toggle returns to
        // unchecked, the pref stays false and toast popup6 is shown.
        server.stop();

        toggle.performClick();
        idle();

        assertFalse(toggle.isChecked());
        assertFalse(Prefs2.getBoolean(Prefs2.PF.PELEPHONE_IN_ENABLED));
        assertEquals(app.getString(R.string.pelephone_dialpad_in_button_popup6), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theScreenReturnedToStaysCurrentWhenTheClosedOneIsDestroyed() {
        // Both screens are set up and then paused; resuming back and destroying front checks that
        // destroying a screen that is not current leaves the current activity as it was.
        ActivityController<DialPadActivity> back = Robolectric.buildActivity(DialPadActivity.class).setup().pause();
        ActivityController<DialPadActivity> front = Robolectric.buildActivity(DialPadActivity.class).setup().pause();
        back.resume();
        front.stop().destroy();
        assertSame(back.get(), PhApp.getCurrentActivity());
    }

    @Test
    public void hebrewOpensTheRightToLeftLayout() {
        // The language is applied before the screen is built, so its creation picks dial_pad_rtl
        // for Hebrew.
        Prefs2.setString(Prefs2.PF.USER_CHOSEN_LANGUAGE, "he");
        LanguageManager.getInstance().setCurrentLanguage();
        DialPadActivity screen = openDialPad();
        assertEquals(R.layout.dial_pad_rtl, screen.layoutViewId);
    }

    @Test
    public void anOpenScreenTakesTheNewLanguagesStringsWhenResumed() {
        network(ConnectivityManager.TYPE_WIFI);
        // The same TextView is read before and after the pause and resume, so the check shows that
        // the open screen updates its strings in place.
        ActivityController<DialPadActivity> controller = Robolectric.buildActivity(DialPadActivity.class).setup();
        TextView call = (TextView) controller.get().findViewById(R.id.dialpad_call_button);
        assertEquals("Call", call.getText().toString());

        Prefs2.setString(Prefs2.PF.USER_CHOSEN_LANGUAGE, "de");
        // updateLanguage runs with the app state ACTIVE, as after the main screen has opened, and
        // the text is read only after idling and a pause and resume.
        LoginManager.setAppState(LoginManager.AppLoginState.ACTIVE); // as the main screen leaves it
        LanguageManager.getInstance().updateLanguage();
        idle();
        controller.pause().resume();
        assertEquals("Anrufen", call.getText().toString());
    }

    @Test
    public void commercialMessageTapShowsThePopupWithItsLink() throws Exception {
        DialPadActivity screen = openDialPad();
        CommercialMessageUtils.createCommercialMessage(CommercialMessageObject.CommercialMessageType.OTHER, "7", null,
                "Half price today", "Promo", "http://127.0.0.1/promo");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by id 178; sending its content intent and idling shows the
        // popup, and the same lookup afterwards returns null.
        Notification notification = shadowOf(nm).getNotification(178);
        notification.contentIntent.send();
        idle();

        AlertDialog popup = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Promo", ((TextView) popup.findViewById(R.id.commercial_popup_title)).getText().toString());
        assertEquals("Half price today", ((TextView) popup.findViewById(R.id.commercial_popup_message)).getText().toString());
        assertNull(shadowOf(nm).getNotification(178));
        // The open button starts ACTION_VIEW on the link given as the last argument of
        // createCommercialMessage, with the link unchanged.
        popup.findViewById(R.id.popup_open_button).performClick();
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1/promo", view.getDataString());
    }
}
