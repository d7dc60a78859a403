package com.oblezo.android.pico;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import com.oblezo.stubs.cmms.CmmsServer;

import com.oblezo.stubs.cms.CmsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The program's start (README): launches the manifest's launcher activity as Android would, with the
 * stand-in server the build's login asks on the configured address, prints what the screen it reaches
 * shows and saves target/screen.png. Run alone with -Dtest=StartProgram (-Dbrand=... for another
 * brand's build).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram {

    @Test
    public void start() throws Exception {
        // The brand's login asks the CMMS server (R.array.cmms_urls) or, without CMMS, the CMS
        // (R.string.cms): its stand-in is started on the configured address unless something already
        // listens there.
        CmmsServer cmms = null;
        CmsServer cms = null;
        try {
            if (PicoUtils.getStringBoolean(R.string.cmms_enable)) {
                String url = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.cmms_urls)[0];
                cmms = new CmmsServer(new File("stubs/data/cmms"), java.net.URI.create(url).getPort());
            } else {
                String url = RuntimeEnvironment.getApplication().getString(R.string.cms);
                cms = new CmsServer(new File("stubs/data/cms"), java.net.URI.create(url).getPort());
            }
        } catch (java.io.IOException e) {
            System.out.println("Stand-in not started: " + e);
        }
        // the device: a phone whose IMEI the CMMS stand-in's data knows (user peer)
        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        org.robolectric.Shadows.shadowOf(tm).setDeviceId("356938035643809");
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        Class<? extends Activity> launcher = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, main).setup().get();
        // the launcher hands on to the brand's first screen (Peerless: once its silent login is
        // through); let the screen's server calls (background tasks) finish and show their result
        for (int i = 0; i < 40; i++) {
            Intent next = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
            if (next != null && activity.getClass() == launcher) {
                activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            } else if (next != null) {
                System.out.println("It starts: " + (next.getComponent() != null ? next.getComponent().getClassName() : next));
            }
            Thread.sleep(50);
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        System.out.println("Screen: " + activity.getClass().getName());
        print(activity.getWindow().getDecorView());
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screen.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screenshot: " + out.getAbsolutePath());
        if (cmms != null)
            cmms.stop();
        if (cms != null)
            cms.stop();
    }

    private static void print(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
