/*
 * Tests language file downloads with the device locale set to German and alice's CMMS
 * configuration applied in the active app state. Each test goes through reconnect(), which sends
 * the connectivity broadcast, runs the service it starts and settles the paused tasks. The
 * server's request log, the LAST_LANGUAGE_FILE preference, language-change popups and the texts on
 * built screens then show which file was fetched and applied. setUp resets LanguageManager's
 * static instance and the current resource set, and tearDown restores the locale, so no test's
 * language carries into the next.
 */
package com.oblezo.android.pico.language;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlator.android.cmmsclient.api.CmmsApiLoginResponse;
import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.oblezo.android.pico.Builds;
import com.oblezo.android.pico.ChooseLanguageActivity;
import com.oblezo.android.pico.PhApp;
import com.oblezo.android.pico.PopUpActivity;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.SettingsActivity;
import com.oblezo.android.pico.intentservice.ConnectivityService;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.paltel.CMMSClrwParser;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.resource.ResourceManager;
import com.oblezo.stubs.cmms.CmmsServer;

import com.oblezo.stubs.cms.CmsServer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Language files on a device set to German, logged in as the CMMS stand-in's alice (domain nettv).
 */
@RunWith(RobolectricTestRunner.class)
public class LanguageFilesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Captured when the test object is created, before setUp changes the default, so tearDown can
     * put the device locale back.
     */
    private final Locale deviceLocale = Locale.getDefault();
    private CmmsServer cmms;

    @Before
    public void loggedIn() throws Exception {
        Locale.setDefault(Locale.GERMAN);
        // LanguageManager keeps its singleton in _instance. Nulling it forgets any languages an
        // earlier test loaded.
        Field instance = LanguageManager.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        instance.set(null, null);
        ResourceManager.getInstance().setCurrentSto(null);
        // Paired with the Builds.settle calls after each step, so the background work of a step is
        // done when its assertions run.
        Builds.pauseTasks();
        cmms = new CmmsServer(new File("stubs/data/cmms"), 0);
        // The version and end point come from the app's resources, so request paths match the ones
        // the app builds.
        CmmsApi.init(app, new String[] { cmms.getUrl() }, app.getString(R.string.cmms_base_url_version),
                app.getString(R.string.cmms_end_point));
        LoginManager.setClrw(CMMSClrwParser.parse(new CmmsApiLoginResponse(
                cmms.data().getJSONObject("users").getJSONObject("alice").getJSONObject("login"))));
        LoginManager.setAppState(LoginManager.AppLoginState.ACTIVE);
        LoginManager.initClrwSettings();
    }

    @After
    public void stop() {
        cmms.stop();
        Locale.setDefault(deviceLocale);
    }

    /** The network comes back: the receiver starts the connectivity service, which does its work. */
    private void reconnect() {
        // The broadcast reaches the app's receiver once the main looper is idled. The service
        // intent it started is then taken from the shadow application and run on the test thread.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        Intent work = shadowOf(app).getNextStartedService();
        Robolectric.buildService(ConnectivityService.class, work).create().get().doWakefulWork(work);
        Builds.settle();
    }

    private List<String> languageRequests() {
        List<String> asked = new ArrayList<String>();
        for (String request : cmms.requests) {
            if (request.contains("ClientLanguageResourceServlet"))
                asked.add(request);
        }
        return asked;
    }

    private List<Intent> startedLanguagePopups() {
        List<Intent> popups = new ArrayList<Intent>();
        // Draining every started activity empties the shadow's queue, so a later call counts only
        // the popups started since the last one.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null;) {
            if (i.getComponent().getClassName().equals(PopUpActivity.class.getName())
                    && i.getSerializableExtra("popup_option") == PopUpActivity.PopupType.DIALOG_LANGUAGE_CHANGE)
                popups.add(i);
        }
        return popups;
    }

    @Test
    public void reconnectDownloadsTheDeviceLanguageOnceAndItsTextsShow() {
        reconnect();
        // The first reconnect fetches the file for the device locale, de, exactly once.
        assertEquals(1, languageRequests().size());
        assertTrue(languageRequests().get(0).contains("languageCode=de"));
        assertEquals("de", Prefs2.getString(Prefs2.PF.LAST_LANGUAGE_FILE));
        assertEquals("Deutsch", LanguageManager.getInstance().getCurrentLanguageDisplayname());
        ChooseLanguageActivity screen = Robolectric.buildActivity(ChooseLanguageActivity.class).setup().get();
        assertEquals("Willkommen bei NetTV", ((TextView) screen.findViewById(R.id.title_bar_tv)).getText().toString());

        reconnect(); // current: nothing more is asked
        assertEquals(1, languageRequests().size());
        assertTrue(startedLanguagePopups().isEmpty());
    }

    @Test
    public void serverDownShowsTheLanguagePopupOnce() {
        // With the server stopped the download fails and a language-change popup starts. The
        // second reconnect must not start another.
        cmms.stop();
        reconnect();
        assertEquals(1, startedLanguagePopups().size());
        reconnect();
        assertTrue(startedLanguagePopups().isEmpty());
    }

    @Test
    public void pickedLanguageIsTheOneDownloadedAndItsTextsShow() throws Exception {
        reconnect(); // the device language's file first
        // With de and en offered as domain languages, clicking item 1 must lead to a request for
        // en.
        LanguageManager.getInstance().saveDomainLanguages(Arrays.asList("de", "en"));
        ChooseLanguageActivity screen = Robolectric.buildActivity(ChooseLanguageActivity.class).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.screen_list);
        shadowOf(list).performItemClick(1);
        Builds.settle();
        assertEquals(2, languageRequests().size());
        // The second request asks for en at version 0. After it, the app name resource reads the
        // downloaded English text and the chooser finishes.
        assertTrue(languageRequests().get(1).contains("languageCode=en&platform=Android&version=0"));
        assertEquals("en", Prefs2.getString(Prefs2.PF.LAST_LANGUAGE_FILE));
        assertEquals("Welcome to NetTV", screen.getString(R.string.app_name));
        assertTrue(screen.isFinishing());

        // the main screen's tab label and the Settings tab's labels
        PicoStartTab main = Robolectric.buildActivity(PicoStartTab.class).setup().get();
        // The Settings tab is found by its class name used as tag. Its indicator label and the
        // label inside its screen must show the downloaded English texts.
        Intent tab = shadowOf(shadowOf(main.tabHost).getSpecByTag(SettingsActivity.class.getName())).getContentAsIntent();
        assertEquals("Options", shadowOf(shadowOf(main.tabHost).getSpecByTag(SettingsActivity.class.getName())).getIndicatorLabel());
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, tab);
        shadowOf(settings.get()).setParent(main);
        assertEquals("Line status", ((TextView) settings.setup().get().findViewById(R.id.settings_status_label_tv)).getText().toString());
    }

    @Test
    public void gvtBuildAsksTheCmsForTheDefaultDomainsFile() throws Exception {
        CmsServer cms = new CmsServer(new File("stubs/data/cms"), 0);
        try {
            String url = "http://127.0.0.1:" + cms.getPort() + "/cms";
            // The arguments pair resource ids with values: the GVT branding, CMMS disabled, and
            // the local CMS url used for both cms and the token service.
            Builds.use(R.string.login_branding_type, "GVT_CLIENT", R.string.cmms_enable, "0", R.string.cms, url,
                    R.string.token_service, url);
            LoginManager.initCmsWrapper(); // as the GVT login's token step leaves it
            reconnect();
            assertTrue(startedLanguagePopups().isEmpty());
            // No popup, de recorded as the last file, and a German text read through
            // PhApp.customResource together show that the CMS supplied the file.
            assertEquals("de", Prefs2.getString(Prefs2.PF.LAST_LANGUAGE_FILE));
            assertEquals("IN ist aktiv", PhApp.customResource.getString(R.string.pelephone_in_text_on_title));
        } finally {
            // The CMS server is stopped here because tearDown stops only the CMMS server.
            cms.stop();
        }
    }
}
