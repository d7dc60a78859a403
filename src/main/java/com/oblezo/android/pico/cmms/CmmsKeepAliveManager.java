/*
 * Supplies the callback that acts on each keep-alive response and the full configuration reload it
 * can trigger. The callback maps the response's client message to an action, either a reload or a
 * sign-off, and then checks the update flags. A critical update forces a reload; otherwise an
 * available version update passes its download link to the update manager. The reload logs out,
 * marks the app closed and restarts it, then reinitialises CMMS and runs a silent login with the
 * device IMEI, in that order.
 */
package com.oblezo.android.pico.cmms;

import com.ixlator.android.cmmsclient.data.KeepAliveResponse;
import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.login.BaseCmmsLoginActivity;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.login.UpdateManager;
import com.oblezo.android.pico.peerless.PeerlessLoginHandler;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.mvutil.Log;

public class CmmsKeepAliveManager {

    private static final String TAG = "CmmsKeepAliveManager";

    /**
     * Static so it can be handed to the CmmsKeepAlive constructor, which invokes it from its timer
     * thread after each keep-alive check.
     */
    public static CmmsKeepAlive.KeepAliveResult keepAliveResult = new CmmsKeepAlive.KeepAliveResult() {
        @Override
        public void onKeepAliveResult(KeepAliveResponse response) {
            String userMsg = response.getClientMessage();
            // The raw client message string is mapped to an enum value; only RELOAD_CONFIGURATION
            // and SIGN_OFF lead to an action, and every other value reaches the default branch and
            // does nothing.
            KeepAliveResponse.ClientMessageType msg = KeepAliveResponse.ClientMessageType.findValue(userMsg);

            Log.d(TAG, "ClientMessageType: " + msg);
            switch (msg) {
                case RELOAD_CONFIGURATION:
                    reloadConfiguration();
                    break;
                case SIGN_OFF:
                    LoginManager.signOffClient(false);
                    break;
                default:
                    break;
            }

            // A critical update takes precedence, so the available-update path is reached only
            // when the update is not critical.
            if (response.isCriticalUpdate()) {
                Log.d(TAG, "version update: Critical Update");
                reloadConfiguration();
            } else {

                if (response.isVersionUpdateAvailable()) {
                    // The link is stored on the update manager before newUpdateAvailable is
                    // called, so it is already set when the manager reacts.
                    UpdateManager.getInstance().setUpdateVersionLink(response.getDownloadLink());
                    UpdateManager.getInstance().newUpdateAvailable(Prefs.getLastUpdateVersionMsg(),  false);
                }
            }
        }
    };


    private static boolean isFirstTimeReceivingVersion(String newVersionName) {
        String versionNamePrevReceived = Prefs.getLastUpdateVersionMsg();
        boolean result = newVersionName.equals(versionNamePrevReceived);
        Log.d(TAG, "newVersionName: " + newVersionName);
        Log.d(TAG, "versionNamePrevReceived: " + versionNamePrevReceived);
        Log.d(TAG, "isFirstTimeReceivingVersion: " + result);

        return result;
    }

    public static void reloadConfiguration() {
        Log.d(TAG,"reloadConfiguration");
        MVPhoneCommands.logout();
        Prefs.setAppOpen(false);
        PicoUtils.restartApplication(false, true);
        BaseCmmsLoginActivity.initCMMS(AndroidAdapter.getContext(), true);
        // Runs last, after CMMS has been reinitialised with the forced flag set to true, so the
        // silent login starts against the fresh configuration.
        PeerlessLoginHandler.getInstance().runSilentLogin(PicoUtils.getIMEI(AndroidAdapter.getContext()));
    }
}
