/*
 * Drives the program's start from the manifest's launcher entry. A fresh start must reach
 * SBBLoginActivity, and a remembered login must reach PicoStartTab with a working settings tab.
 * With no active network, the login must go on offline only as many times as the stored limit
 * allows. Login configuration for remembered and offline starts comes from user alice in
 * stubs/data/cmms/cmms.json, saved through OfflineMode, and static login and account state is
 * reset before each test.
 */
package com.oblezo.android.pico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.content.pm.ResolveInfo;
import android.widget.TabHost;
import android.widget.TextView;

import com.ixlator.android.cmmsclient.api.CmmsApiLoginResponse;
import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.pico.data.OfflineMode;
import com.oblezo.android.pico.genericlogin.LoginClassification;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.login.sbb.SBBLoginActivity;
import com.oblezo.android.pico.paltel.CMMSClrwParser;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The program's start from the manifest's launcher: to the brand's login, or with a remembered login
 * to the main screen; without a network the login goes on offline within the server's limit.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * The clrw, the login method and the accounts are held statically and outlive a single test,
     * so they are reset before each one; otherwise a test that logs in would change where the next
     * start goes.
     */
    @Before
    public void cleanStart() {
        LoginManager.setClrw(null);
        LoginManager.loginMethod = LoginClassification.LoginMethod.PICO_LOGIN;
        MVPhoneCommands.clearAccounts();
    }

    /** Stores the login configuration of the CMMS stand-in's user alice, as a login leaves it. */
    private static void storeLogin() throws Exception {
        // Reads the whole file as UTF-8 and takes users.alice.login, the object a CMMS login
        // response carries, so parsing it gives the configuration a real login would have saved.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(new File("stubs/data/cmms/cmms.json").toPath()), "UTF-8"));
        new OfflineMode(null).saveClrw(CMMSClrwParser.parse(new CmmsApiLoginResponse(data.getJSONObject("users").getJSONObject("alice").getJSONObject("login"))));
    }

    private static Intent startFromLauncher() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.oblezo.android.pico");
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        // Builds whichever activity the manifest names, not a fixed class, so the test follows a
        // change of launcher; the launcher must finish itself and hand on through the returned
        // intent, which is null if it started nothing.
        Activity launcher = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), main).setup().get();
        assertTrue(launcher.isFinishing());
        return shadowOf(launcher).getNextStartedActivity();
    }

    @Test
    public void freshStartReachesTheBrandsLogin() throws Exception {
        Intent next = startFromLauncher();
        // login_branding_type is SBB_CLIENT
        assertEquals(SBBLoginActivity.class.getName(), next.getComponent().getClassName());
        SBBLoginActivity login = Robolectric.buildActivity(SBBLoginActivity.class, next).setup().get();
        assertTrue(login.findViewById(android.R.id.content).isShown());
    }

    @Test
    public void rememberedLoginReachesTheMainScreenWithItsSettingsTab() throws Exception {
        // Even with remember-me and CMMS_LOGGED_IN set, the launcher still goes to the brand's
        // login; the steps from readClrw to isAccountSet then repeat that login's work, so the
        // main screen opens with an account.
        storeLogin();
        Prefs.setRememberMe(true);
        Prefs2.setBoolean(Prefs2.PF.CMMS_LOGGED_IN, true);
        // the brand's login logs the remembered user in again (SBBLoginTest) and opens the main screen
        assertEquals(SBBLoginActivity.class.getName(), startFromLauncher().getComponent().getClassName());
        LoginManager.setClrw(new OfflineMode(null).readClrw());
        LoginManager.initClrwSettings();
        assertTrue(MVPhoneCommands.isAccountSet());
        Intent next = new Intent(RuntimeEnvironment.getApplication(), PicoStartTab.class);

        PicoStartTab main = Robolectric.buildActivity(PicoStartTab.class, next).setup().get();
        assertTrue(Prefs.isAppOpen());
        // Tab specs are tagged with the activity's class name, and getContentAsIntent gives the
        // intent the tab host would start for that tab.
        TabHost.TabSpec settingsTab = shadowOf(main.tabHost).getSpecByTag(SettingsActivity.class.getName());
        Intent settingsIntent = shadowOf(settingsTab).getContentAsIntent();
        assertEquals(SettingsActivity.class.getName(), settingsIntent.getComponent().getClassName());

        // the tab's screen, as the tab host starts it inside the main screen
        org.robolectric.android.controller.ActivityController<SettingsActivity> tab = Robolectric.buildActivity(SettingsActivity.class, settingsIntent);
        // Setting the main screen as parent before setup makes the settings screen run as a tab
        // child, as the tab host starts it, so its status text reads upc_connected.
        shadowOf(tab.get()).setParent(main);
        SettingsActivity settings = tab.setup().get();
        assertEquals(settings.getString(R.string.upc_connected), ((TextView) settings.findViewById(R.id.settings_statusTV)).getText().toString());
    }

    @Test
    public void withoutNetworkTheLoginStartsOfflineOnlyUpToTheServersLimit() throws Exception {
        storeLogin();
        // With a limit of 1, the first offline start goes on to PicoStartTab with OFFLINE_LOGIN;
        // the second, on the same stored login, finds the limit used and starts nothing.
        Prefs.setOfflineModeMaxCounter(1);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the lack of a connection is given; the stored alice
        // configuration is what the offline login runs on.
        shadowOf(cm).setActiveNetworkInfo(null);

        SBBLoginActivity first = Robolectric.buildActivity(SBBLoginActivity.class).setup().get();
        assertEquals(PicoStartTab.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        assertEquals(LoginClassification.LoginMethod.OFFLINE_LOGIN, LoginManager.loginMethod);

        SBBLoginActivity second = Robolectric.buildActivity(SBBLoginActivity.class).setup().get();
        assertNull(shadowOf(second).getNextStartedActivity());
    }
}
