/*
 * Checks that the manifest's launcher entry is SplashActivity inside the PhApp application. Also
 * checks that, with the Peerless branding, the splash screen logs in without user input against a
 * CmmsServer started from stubs/data/cmms. It must then open the main GUI class and leave the
 * device's push registration id in that server's data.
 */
package com.oblezo.android.pico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.telephony.TelephonyManager;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.gcm.GCMWrapper;
import com.oblezo.stubs.cmms.CmmsServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void launcherFromManifestShowsSplash() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.oblezo.android.pico");
        // get(0) throws if nothing in the package resolves as a launcher, so a manifest without
        // the entry fails here before the class name is checked.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        assertEquals(SplashActivity.class.getName(), info.activityInfo.name);
        assertTrue(RuntimeEnvironment.getApplication() instanceof PhApp);
        assertTrue(AndroidAdapter.getContext() != null);

        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class, main).setup().get();
        View content = activity.findViewById(android.R.id.content);
        assertTrue(content.isShown());
    }

    @Test
    public void peerlessLogsInSilentlyByImeiAndSendsThePushToken() throws Exception {
        // Set before the activity is built so the splash screen reads the Peerless branding when
        // it starts.
        Builds.use(R.string.login_branding_type, "PEERLESS_CLIENT");
        Builds.pauseTasks();
        // Port 0 is passed, so the address is read back with getUrl for CmmsApi.init instead of
        // being fixed in the test.
        CmmsServer cmms = new CmmsServer(new File("stubs/data/cmms"), 0);
        try {
            Application app = RuntimeEnvironment.getApplication();
            // The login is by IMEI, so the device id must be set before setup; the final assertion
            // reads user peer, the record this device is expected to match.
            shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
            Robolectric.buildActivity(SplashActivity.class).setup();
            CmmsApi.init(app, new String[] { cmms.getUrl() }, app.getString(R.string.cmms_base_url_version),
                    app.getString(R.string.cmms_end_point));
            // Settling only after CmmsApi.init means the work started by setup reaches the URL of
            // the server created here.
            Builds.settle();
            assertEquals(PicoUtils.getMainGuiClass().getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
            assertEquals(GCMWrapper.getInstance().getRegistrationId(),
                    cmms.data().getJSONObject("users").getJSONObject("peer").getString("pushToken"));
        } finally {
            // Stopped in finally so a failed assertion does not leave the server running into the
            // next test.
            cmms.stop();
        }
    }
}
