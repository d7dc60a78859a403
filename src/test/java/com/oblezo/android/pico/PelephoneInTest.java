/*
 * Runs the branded build's IN feature end to end. setUp switches the branding through Builds.use,
 * pauses background tasks, and starts a CmmsServer over stubs/data/cmms. It then logs in by typing
 * a user name into the brand's login activity, which registers the engine and the push token and
 * opens the IN screen over the main screen. Tests open the IN screen from SettingsActivity, tick
 * its box or press OK, and check the server's stored status, the preferences, the engine's
 * registration and the titles on both screens. Every asynchronous step is followed by
 * Builds.settle so paused tasks and their main-thread posts finish before the assertions.
 */
package com.oblezo.android.pico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.google.android.gcm.GCMRegistrar;
import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.pico.gcm.GCMWrapper;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.pelephone.PelephoneLoginActivity;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.stubs.cmms.CmmsServer;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The Pelephone build's IN feature, from Settings, against the CMMS stand-in (user pele, IN off).
 */
@RunWith(RobolectricTestRunner.class)
public class PelephoneInTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private CmmsServer cmms;
    private SettingsActivity settings;
    private Intent inAfterLogin;

    @Before
    public void loggedInToPelephone() throws Exception {
        // The branding must be switched before any activity is built so the screens read the
        // branded value through AndroidAdapter.
        Builds.use(R.string.login_branding_type, "PELEPHONE_CLIENT");
        // Tasks are paused before the login so Builds.settle can run the login's background work
        // to the end.
        Builds.pauseTasks();
        LoginManager.setClrw(null);
        cmms = new CmmsServer(new File("stubs/data/cmms"), 0);

        PelephoneLoginActivity login = typeLogin("pele");
        assertTrue(MVPhoneCommands.isRegistered());
        assertTrue(GCMWrapper.getInstance().isRegistered());
        // The push registration id known to the app must be the pushToken stored for the user on
        // the server.
        assertEquals(GCMWrapper.getInstance().getRegistrationId(),
                cmms.data().getJSONObject("users").getJSONObject("pele").getString("pushToken"));
        // The first read returns the most recently started activity, the IN screen with its OK
        // button; the next read returns the main screen.
        inAfterLogin = shadowOf(login).getNextStartedActivity(); // the latest, over the main screen
        assertTrue(inAfterLogin.getBooleanExtra(PelephoneInActivity.SHOW_OK_BUTTON, false));
        assertEquals(PicoUtils.getMainGuiClass().getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private PelephoneLoginActivity typeLogin(String user) {
        PelephoneLoginActivity login = Robolectric.buildActivity(PelephoneLoginActivity.class).setup().get();
        // CmmsApi is pointed at the local server's URL before the confirm click sends the login.
        CmmsApi.init(app, new String[] { cmms.getUrl() }, app.getString(R.string.cmms_base_url_version),
                app.getString(R.string.cmms_end_point));
        ((EditText) login.findViewById(R.id.login_user_et)).setText(user);
        login.findViewById(R.id.login_confirm_button).performClick();
        // Runs the login's tasks so the caller sees its finished result.
        Builds.settle();
        return login;
    }

    @After
    public void stop() {
        cmms.stop();
    }

    private String settingsInTitle() {
        return ((TextView) settings.findViewById(R.id.in_screen_color_text_title)).getText().toString();
    }

    private PelephoneInActivity openInScreen(boolean okButton) {
        View row = settings.findViewById(R.id.LinearLayout_pelephone_in);
        assertEquals(View.VISIBLE, row.getVisibility());
        // The click starts the IN screen; the intent is reused with SHOW_OK_BUTTON set by the
        // caller, and settle lets the status request complete.
        row.performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        PelephoneInActivity in = Robolectric.buildActivity(PelephoneInActivity.class,
                intent.putExtra(PelephoneInActivity.SHOW_OK_BUTTON, okButton)).setup().get();
        Builds.settle();
        return in;
    }

    @Test
    public void tickingTheBoxTurnsInOnEverywhere() throws Exception {
        assertEquals(settings.getString(R.string.pelephone_in_text_off_title), settingsInTitle());
        PelephoneInActivity in = openInScreen(true);
        // Opening the IN screen asks the server for the client status.
        assertTrue(cmms.requests.toString().contains("/getClientStatus"));
        CheckBox box = (CheckBox) in.findViewById(R.id.pelephone_in_cb);
        assertFalse(box.isChecked());
        assertEquals(in.getString(R.string.pelephone_in_text_off_title),
                ((TextView) in.findViewById(R.id.pelephone_in_cb_tv)).getText().toString());
        assertTrue(Prefs2.getBoolean(Prefs2.PF.PELEPHONE_IN_DIALPAD_BUTTON_ENABLED));

        // Registration is cleared first, so isRegistered being true afterwards proves the engine
        // registered again.
        MVPhoneCommands.setRegisteredState(false);
        box.performClick();
        Builds.settle();
        // on the server, stored, the engine registered again, the screens redrawn
        assertEquals(1, cmms.data().getJSONObject("users").getJSONObject("pele").getInt("status"));
        assertTrue(Prefs2.getBoolean(Prefs2.PF.PELEPHONE_IN_ENABLED));
        assertTrue(MVPhoneCommands.isPhoneInitialized());
        assertTrue(MVPhoneCommands.isRegistered());
        assertEquals(in.getString(R.string.pelephone_in_text_on_title),
                ((TextView) in.findViewById(R.id.pelephone_in_cb_tv)).getText().toString());
        assertEquals(settings.getString(R.string.pelephone_in_text_on_title), settingsInTitle());

        in.findViewById(R.id.in_ok_button).performClick();
        // With IN on, OK opens PelephonePopupActivity and finishes the IN screen.
        assertEquals(PelephonePopupActivity.class.getName(), shadowOf(in).getNextStartedActivity().getComponent().getClassName());
        assertTrue(in.isFinishing());
    }

    @Test
    public void theInScreenAfterLoginShowsTheServersStateAndSettingsAgrees() throws Exception {
        // Setting status 1 before the screen opens makes it show the box ticked.
        cmms.data().getJSONObject("users").getJSONObject("pele").put("status", 1);
        PelephoneInActivity in = Robolectric.buildActivity(PelephoneInActivity.class, inAfterLogin).setup().get();
        Builds.settle();
        assertTrue(((CheckBox) in.findViewById(R.id.pelephone_in_cb)).isChecked());
        assertEquals(1, cmms.data().getJSONObject("users").getJSONObject("pele").getInt("status"));
        assertEquals(settings.getString(R.string.pelephone_in_text_on_title), settingsInTitle());
        in.findViewById(R.id.in_ok_button).performClick();
        assertEquals(PelephonePopupActivity.class.getName(), shadowOf(in).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutAPushTokenRetrySendsStatusSixAgain() throws Exception {
        // Unregistering removes the push token, so the status update fails.
        GCMRegistrar.unregister(app);
        settings.findViewById(R.id.LinearLayout_pelephone_in).performClick();
        Robolectric.buildActivity(PelephoneInActivity.class, shadowOf(settings).getNextStartedActivity()).setup();
        // the status is asked for pele; the update to status 6 that follows fails
        Prefs2.setString(Prefs2.PF.PELEPHONE_USERNAME, "nobody");
        // Polls up to 500 times, 10 ms apart (about 5 seconds), while a progress dialog is still
        // the latest dialog.
        for (int i = 0; i < 500 && (ShadowAlertDialog.getLatestDialog() instanceof ProgressDialog); i++) {
            Thread.sleep(10);
            Builds.settle();
        }
        // The user name is restored so the retry succeeds.
        Prefs2.setString(Prefs2.PF.PELEPHONE_USERNAME, "pele");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Builds.settle();
        // After the retry the server holds status 6 for the user.
        assertEquals(6, cmms.data().getJSONObject("users").getJSONObject("pele").getInt("status"));
    }

    @Test
    public void unknownUserGetsTheLoginError() {
        Prefs.setRememberMe(false);
        PelephoneLoginActivity login = typeLogin("nobody");
        assertEquals(login.getString(R.string.login_error_5_msg),
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
        // A failed login starts no activity.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void okWithInOffOnlyClosesTheScreen() {
        PelephoneInActivity in = openInScreen(true);
        in.findViewById(R.id.in_ok_button).performClick();
        // With IN off, OK starts nothing and only finishes the screen.
        assertNull(shadowOf(in).getNextStartedActivity());
        assertTrue(in.isFinishing());
    }

    @Test
    public void serverDownGivesTheErrorDialog() {
        // With the server stopped before the screen opens, the status request fails; stop runs
        // again in @After.
        cmms.stop();
        PelephoneInActivity in = openInScreen(false);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(in.getString(R.string.connection_error_message), shadowOf(dialog).getMessage().toString());
        assertEquals(in.getString(R.string.retry_button), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // The negative button is the OK choice; after the looper idles, the screen is finishing.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // OK
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(in.isFinishing());
    }
}
