/*
 * Feeds alice's login reply from the CMMS data file straight into LoginManager, without a server,
 * then checks what initClrwSettings applies and what signOffClient(true) undoes. The order
 * matters: the clrw is set, remember-me turned on and GCM initialised before initClrwSettings, and
 * sign-off is checked against the registered state that call leaves. A final launch through
 * SplashActivity shows that after sign-off the app goes to SBBLoginActivity.
 */
package com.oblezo.android.pico.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.ixlator.android.cmmsclient.api.CmmsApiLoginResponse;
import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.SplashActivity;
import com.oblezo.android.pico.c2dm.C2dmUtils;
import com.oblezo.android.pico.cmms.CmmsKeepAlive;
import com.oblezo.android.pico.data.Enums;
import com.oblezo.android.pico.gcm.GCMWrapper;
import com.oblezo.android.pico.login.sbb.SBBLoginActivity;
import com.oblezo.android.pico.paltel.CMMSClrwParser;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A login's configuration applied by LoginManager: the settings it fills, the account the phone
 * engine registers with, and the sign-off that undoes it.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginSettingsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // initClrwSettings starts the keep-alive timer; stopping it keeps it from running into
        // later tests, and the null check covers tests where no instance was created.
        if (CmmsKeepAlive.getInstance() != null)
            CmmsKeepAlive.getInstance().stopTimer();
    }

    @Test
    public void loginConfigurationRegistersThePhoneAndSignOffUndoesIt() throws Exception {
        // the configuration the CMMS stand-in's login gives alice
        JSONObject data = new JSONObject(new String(Files.readAllBytes(new File("stubs/data/cmms/cmms.json").toPath()), "UTF-8"));
        // Cleared so the account asserted below can only come from this configuration.
        MVPhoneCommands.clearAccounts();
        // The reply is read from users, alice, login in the JSON and passed through
        // CMMSClrwParser, the same parse a server reply gets.
        LoginManager.setClrw(CMMSClrwParser.parse(new CmmsApiLoginResponse(data.getJSONObject("users").getJSONObject("alice").getJSONObject("login"))));
        Prefs.setRememberMe(true);
        // Registers GCM with the app's sender id so sign-off's unregistration can be seen below.
        GCMWrapper.getInstance().initGCM(app.getString(R.string.c2dm_sender_id));

        LoginManager.initClrwSettings();
        // The video setting, home MCC "220", auto-start mode and keep-alive all follow from
        // alice's configuration.
        assertEquals(Enums.UserControlled.ENABLED, Prefs2.getEnum(Prefs2.PEF.VIDEO_SETTING));
        assertEquals("220", Prefs2.getString(Prefs2.PF.HOME_COUNTRY_MCC));
        assertTrue(Prefs.isAutoStartupMode());
        assertTrue(CmmsKeepAlive.getInstance().iskeepAliveActive());
        assertEquals("1001@sip.test via 127.0.0.1:5060/UDP", MVPhoneCommands.getAccount());
        assertTrue(MVPhoneCommands.isRegistered());

        LoginManager.signOffClient(true);
        assertFalse(MVPhoneCommands.isRegistered());
        // The REGISTER headers sent on sign-off carry the push sign-out header set to "1".
        assertEquals("1", MVPhoneCommands.getRegisterHeaders().get(C2dmUtils.PUSH_SIGNOUT_HEADER));
        assertFalse(GCMWrapper.getInstance().isRegistered());
        assertFalse(Prefs.isAppOpen());
        // the application starts again from the launcher, which now goes to the login
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
        // Tested with a bit mask because other flags may be set on the intent as well.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, restart).setup().get();
        // With the login undone, the splash routes to the SBB login screen.
        assertEquals(SBBLoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}
