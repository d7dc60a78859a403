/*
 * Walks the SBB sign-up on SBBLoginActivity against a local CmmsServer: domain and language
 * choice, credentials, SMS code, terms and then the main screen, plus the error dialogs for a down
 * server, empty or invalid fields and a wrong code. The helpers build the screen, click, type and
 * pick list rows, and each step that starts work is followed by settle so that work finishes
 * before the asserts. start initialises CmmsApi after the activity is created, so requests go to
 * the local server. Shared state lives in statics and preferences, so setUp and tearDown reset the
 * clrw, engine accounts, keep-alive timer and current Sto.
 */
package com.oblezo.android.pico.login.sbb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.oblezo.android.pico.Builds.settle;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.pico.Builds;
import com.oblezo.android.pico.GCMIntentService;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.SplashActivity;
import com.oblezo.android.pico.cmms.CmmsKeepAlive;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.resource.ResourceManager;
import com.oblezo.android.pico.sms.SmsReader;
import com.oblezo.stubs.cmms.CmmsServer;

import java.io.File;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The SBB sign-up from the launcher on the CMMS stand-in, screen by screen, and its error dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class SBBLoginTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private CmmsServer server;
    /**
     * Set by start; click, type, pick and the dialog checks all act on this screen.
     */
    private SBBLoginActivity screen;

    @Before
    public void setUp() throws Exception {
        Builds.pauseTasks();
        // Port 0 lets the server choose a free port; server.getUrl gives the address in use.
        server = new CmmsServer(new File("stubs/data/cmms"), 0);
        LoginManager.setClrw(null);
        MVPhoneCommands.clearAccounts();
    }

    @After
    public void tearDown() {
        server.stop();
        if (CmmsKeepAlive.getInstance() != null)
            CmmsKeepAlive.getInstance().stopTimer();
        // Cleared so a Sto set during this test does not carry into the next one.
        ResourceManager.getInstance().setCurrentSto(null);
    }

    /** Starts the login screen; its onCreate points CMMS at the configured server, the test at the stand-in. */
    private SBBLoginActivity start(Intent intent) {
        screen = Robolectric.buildActivity(SBBLoginActivity.class, intent).setup().get();
        CmmsApi.init(app, new String[] { server.getUrl() }, app.getString(R.string.cmms_base_url_version),
                app.getString(R.string.cmms_end_point));
        // Settles only after CmmsApi is initialised, so the screen's first requests go to the
        // local server.
        settle();
        return screen;
    }

    private Intent fromLauncher() {
        // A launcher intent for this app's package, as the home screen sends it.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, main).setup().get();
        return shadowOf(splash).getNextStartedActivity();
    }

    /** The error dialog showing, if any (the progress dialog left out). */
    private AlertDialog errorDialog() {
        AlertDialog found = null;
        // Keeps the last matching dialog, so the newest error dialog wins when several were shown;
        // returns null when none is showing.
        for (Dialog shown : ShadowDialog.getShownDialogs())
            if (shown.isShowing() && shown instanceof AlertDialog && !(shown instanceof ProgressDialog))
                found = (AlertDialog) shown;
        return found;
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        settle();
    }

    private void type(int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private void pick(int list, int row) {
        ListView lv = (ListView) screen.findViewById(list);
        // performItemClick needs the row's view; getView with no convert view builds one, and row
        // is passed as both position and id.
        lv.performItemClick(lv.getAdapter().getView(row, null, lv), row, row);
        settle();
    }

    @Test
    public void signupFromTheLauncherReachesTheMainScreenAndTheNextStartGoesStraightThrough() throws Exception {
        start(fromLauncher());
        // the login registered for push: GCM's broadcast starts the application's GCM service
        Intent registration = shadowOf(app).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), registration.getComponent().getClassName());
        // startCommand with flags 0 and start id 1 runs the service, which stores the registration
        // id the server must later hold as alice's push token.
        Robolectric.buildService(GCMIntentService.class, registration).create().startCommand(0, 1);

        // the domain list leaves the hidden "lab" out; nettv goes on to its languages
        assertEquals(2, ((ListView) screen.findViewById(R.id.sbb_domain_list_view)).getAdapter().getCount());
        pick(R.id.sbb_domain_list_view, 1);
        click(R.id.sbb_domain_selected_confirm_button);
        assertEquals(2, ((ListView) screen.findViewById(R.id.sbb_language_list_view)).getAdapter().getCount());
        pick(R.id.sbb_language_list_view, 1);
        click(R.id.sbb_language_selected_confirm_button);
        // Row 1 of the language list stores "de", and the German language file then supplies
        // app_name.
        assertEquals("de", Prefs2.getString(Prefs2.PF.USER_CHOSEN_LANGUAGE));
        // the language file's text shows
        assertEquals("Willkommen bei NetTV", screen.getString(R.string.app_name));

        // nothing but the user's own entries
        assertEquals("", ((TextView) screen.findViewById(R.id.sbb_sbb_login_username_value_et)).getText().toString());
        // Confirm stays disabled while the fields are empty.
        assertFalse(screen.findViewById(R.id.sbb_login_confirm_button).isEnabled());
        type(R.id.sbb_sbb_login_username_value_et, "alice");
        type(R.id.sbb_login_pass_value_et, "secret");
        type(R.id.sbb_login_phone_number_value_et, "+12015550123");
        click(R.id.sbb_login_confirm_button);
        // The code screen repeats the number the user entered.
        assertTrue(((TextView) screen.findViewById(R.id.sbb_signup_info_value_tv)).getText().toString().contains("+12015550123"));
        type(R.id.sbb_signup_input_et, "1234");
        click(R.id.sbb_signup_confirm_button);
        // terms and conditions before the sign-up
        click(R.id.sbb_tc_confirm_button);

        assertNull(errorDialog());
        JSONObject alice = server.data().getJSONObject("users").getJSONObject("alice");
        assertTrue(alice.has("addressBook"));
        String token = alice.getString("pushToken");
        // The registration id passed to the service, the server's push token and the stored
        // PALTEL_PUSH_TOKEN must all be equal.
        assertEquals(registration.getStringExtra("registration_id"), token);
        assertEquals(token, Prefs2.getString(Prefs2.PF.PALTEL_PUSH_TOKEN));
        // The sign-up state returns to SPLASH, which the next launch relies on to go straight
        // through.
        assertEquals(SBBLoginActivity.SBBLoginState.SPLASH, Prefs2.getEnum(Prefs2.PEF.SBB_LOGIN_STATE));
        assertEquals(PicoStartTab.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals("1001@sip.test via 127.0.0.1:5060/UDP", MVPhoneCommands.getAccount());
        assertTrue(MVPhoneCommands.isRegistered());

        // the next start, a new process: the remembered login logs in again through the server
        LoginManager.setClrw(null);
        MVPhoneCommands.clearAccounts();
        Intent next = fromLauncher();
        assertEquals(SBBLoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(PicoStartTab.class.getName(), shadowOf(start(next)).getNextStartedActivity().getComponent().getClassName());
        assertTrue(MVPhoneCommands.isRegistered());
    }

    @Test
    public void aRestartOnTheCodeScreenShowsItAgain() {
        // A stored SIGNUP state makes the screen reopen on the code step.
        Prefs2.setEnum(Prefs2.PEF.SBB_LOGIN_STATE, SBBLoginActivity.SBBLoginState.SIGNUP);
        start(new Intent(app, SBBLoginActivity.class));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.sbb_signup_input_et).getVisibility());
        // Unregisters the SMS receiver so it does not outlive this test.
        SmsReader.removeSmsBroadcastReceiver(app);
    }

    private void assertDialog(int message, boolean retry) {
        AlertDialog dialog = errorDialog();
        // startsWith because the shown message may add a suffix, such as "(4)" after a failed
        // sign-up.
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith(screen.getString(message)));
        // A visible positive button is the Retry button.
        assertEquals(retry, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility() == View.VISIBLE);
    }

    @Test
    public void serverDownEmptyFieldBadNumberAndWrongCodeGiveErrorDialogs() throws Exception {
        // Kept so the new server can listen on the same URL the already initialised CmmsApi uses.
        int port = java.net.URI.create(server.getUrl()).getPort();
        server.stop();
        start(new Intent(app, SBBLoginActivity.class));
        assertDialog(R.string.connection_error_message, true);
        // the server is back: Retry asks again
        server = new CmmsServer(new File("stubs/data/cmms"), port);
        // Retry repeats the request, which now reaches the restarted server.
        errorDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();

        // a domain other than nettv goes straight to the validation screen
        pick(R.id.sbb_domain_list_view, 0);
        click(R.id.sbb_domain_selected_confirm_button);
        type(R.id.sbb_sbb_login_username_value_et, "alice");
        type(R.id.sbb_login_pass_value_et, "");
        type(R.id.sbb_login_phone_number_value_et, "+12015550123");
        click(R.id.sbb_login_confirm_button);
        assertDialog(R.string.empty_field_error_msg, false);
        errorDialog().dismiss();
        type(R.id.sbb_login_pass_value_et, "secret");
        // "+1201555" is too short a number, so it gets the validation message with no Retry.
        type(R.id.sbb_login_phone_number_value_et, "+1201555");
        click(R.id.sbb_login_confirm_button);
        assertDialog(R.string.validate_field_error_msg, false);
        errorDialog().dismiss();

        type(R.id.sbb_login_phone_number_value_et, "+12015550123");
        click(R.id.sbb_login_confirm_button);
        // "9999" differs from the "1234" accepted in the sign-up test, so the sign-up fails.
        type(R.id.sbb_signup_input_et, "9999");
        click(R.id.sbb_signup_confirm_button);
        click(R.id.sbb_tc_confirm_button);
        assertDialog(R.string.signup_error_msg, true);
        // The message ends with the server's failure code in parentheses.
        assertTrue(shadowOf(errorDialog()).getMessage().toString().endsWith("(4)"));
        int requests = server.requests.size();
        errorDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        // Retry sends exactly one more request, which fails the same way.
        assertEquals(requests + 1, server.requests.size());
        assertDialog(R.string.signup_error_msg, true);
        // The failed sign-up never sets CMMS_LOGGED_IN.
        assertFalse(Prefs2.getBoolean(Prefs2.PF.CMMS_LOGGED_IN));
    }
}
