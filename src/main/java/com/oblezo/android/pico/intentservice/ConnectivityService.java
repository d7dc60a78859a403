/*
 * Reacts to a connectivity change as a wakeful intent service. When the connection is lost it asks
 * registered callbacks to show a WiFi loss dialog and stores -1 as the connection type. When the
 * connection returns it updates the language and checks either the local or the CMS connection
 * policy, and it logs out when the policy rejects the network. Otherwise an offline login restarts
 * the application, and any other login stores the network type, reinitialises the phone thread,
 * updates the account and starts the optional syncs. UI components receive dialog requests through
 * a static DialogCallback list.
 */
package com.oblezo.android.pico.intentservice;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.infra.intentservice.WakefulIntentService;
import com.oblezo.android.pico.PhApp;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.gcm.MissedCall.MissedCalls;
import com.oblezo.android.pico.genericlogin.LoginClassification;
import com.oblezo.android.pico.language.LanguageManager;
import com.oblezo.android.pico.login.ConnectionManager;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.paltel.CMMSAdderessBookRecords;
import com.oblezo.android.pico.policy.CmsParamsManager;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.network.NetworkUtils;
import com.oblezo.ws.hostlynx.services.distribution.DistributionEnums;

import java.util.ArrayList;

/**
 * Check the connectivity policy and show a pop-up.
 *
 */
public class ConnectivityService extends WakefulIntentService {
    
    static final String TAG = "ConnectivityService";
    
    /**
     * Static, so every service run and every registered UI component share it; callbacks are
     * called in registration order.
     */
    private static ArrayList<DialogCallback> dialogCallbackList = new ArrayList<DialogCallback>();
    
    public interface DialogCallback {
        public void createCallBackModeDialog();
        public void createWifiLossDialog();
        public void closeDialog();
    }

    
    public ConnectivityService() {
        super(TAG);
    }
    
    
    @Override
    public void doWakefulWork(Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) AndroidAdapter.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean connected = NetworkUtils.isNetworkConnected(cm);
        
                
        // Active calls are hung up on every connectivity change unless call handover is enabled.
        if (!PicoUtils.getStringBoolean(R.string.enable_call_handover))
            MVPhoneCommands.hangupAll();
        
        // The SIP ALG flag is reset on every change, whichever network follows.
        MVPhoneCommands.isSipAlgNetwork = false;
                
        Log.d(TAG, "connection changed state: " + connected);
        MVPhoneCommands.loginStateChanged(0,0);

        // if loss connectivity 
        if (!connected){
            // This has to run before the connection type is overwritten, because the dialog is
            // shown only when the stored type is still WiFi.
            showWifiLossPopup(cm);
            // -1 marks that there is no connection, so a later loss does not show the WiFi dialog
            // again.
            Prefs.setConnectionType(-1);
        }
        // if get back connectivity
        else{
            LanguageManager.getInstance().updateLanguage();
            if (ConnectionManager.isLocalConnectionPolicyEnabled()) {
                // A rejected local policy closes the connection and skips the login handling below.
                if (!ConnectionManager.checkLocalConnectionPolicy(Prefs.getLocalConnectionPolicy())) {
                    // The network type is stored even when the network is rejected, so the next
                    // WiFi loss check sees the real previous type.
                    Prefs.setConnectionType(NetworkUtils.getNetworkTypeAsInt(cm));
                    closeConnection();
                    return;
                }
            } 
            else {
                if (!checkConnectionPolicy(cm)){
                    Prefs.setConnectionType(NetworkUtils.getNetworkTypeAsInt(cm));
                    closeConnection();
                    return;
                }
            
            }

            // An offline login is not updated in place; the app is marked closed and restarted.
            if (LoginManager.loginMethod == LoginClassification.LoginMethod.OFFLINE_LOGIN) {
                Prefs.setAppOpen(false);
                PicoUtils.restartApplication();
            } 
            else {
                Prefs.setConnectionType(NetworkUtils.getNetworkTypeAsInt(cm));
                PhApp.reinitPhoneThread(AndroidAdapter.getContext());
                LoginManager.updateAccount();
                if (PicoUtils.getStringBoolean(R.string.enable_gcm))
                	MissedCalls.startSyncMissedCalls(AndroidAdapter.getContext());
                
                if (PicoUtils.getStringBoolean(R.string.cmms_enable)){
                	// The contact check runs on its own thread, so the service's wakeful work does
                	// not wait for it.
                	new Thread(new Runnable() {						
						@Override
						public void run() {
							CMMSAdderessBookRecords.getInstance().CheckSyncedContacts();
						}
					}).start();	
                }
            }
        }
        return;
    }



    /**
     * Check if on current connectivity is allowed according the connectivity policy.
     * @param cm
     * @return true if connectivity is allowed, false otherwise
     */
    public static boolean checkConnectionPolicy(ConnectivityManager cm){
        boolean isCurrentModeAllowed = false;
        
        // Open connectivity popups are closed unless the WiFi loss popup has just been shown.
        if (!showWifiLossPopup(cm))
            closeAllConnectivityPopups();
            
        // Without a connection or a CMS policy the result stays false, so the caller logs out.
        if (NetworkUtils.isNetworkConnected(cm) && CmsParamsManager.getConnectionPolicy() != null){
            // get policy
            DistributionEnums.ConnectionPolicy connectionPolicy = DistributionEnums.ConnectionPolicy.valueOf(CmsParamsManager.getConnectionPolicy());

            int currentNetworkType = NetworkUtils.getNetworkTypeAsInt(cm);
            // Mobile is allowed under any policy except WIFI_ONLY, and WiFi is allowed only under
            // WIFI_ONLY or USER_CONTROLLED; any other network type is rejected.
            switch (currentNetworkType) {
            case ConnectivityManager.TYPE_MOBILE:
                isCurrentModeAllowed =  (connectionPolicy != DistributionEnums.ConnectionPolicy.WIFI_ONLY) ? true : false;
                break;
            case ConnectivityManager.TYPE_WIFI:
                isCurrentModeAllowed =  ((connectionPolicy == DistributionEnums.ConnectionPolicy.WIFI_ONLY) || (connectionPolicy == DistributionEnums.ConnectionPolicy.USER_CONTROLLED)) ? true : false;
                break;
            default:
                break;
            }
        }
        return isCurrentModeAllowed;
    }
    
    /**
     * The login state is reported and the registered flag is cleared before logout is called.
     */
    private void closeConnection() {
        MVPhoneCommands.loginStateChanged(0,0);
        MVPhoneCommands.setRegisteredState(false);
        MVPhoneCommands.logout();
    }

    
    private static void closeAllConnectivityPopups(){
        
        Log.d(TAG, "Nr of closeDialog dialogs: " + dialogCallbackList.size());
        for(DialogCallback dialogCallback : dialogCallbackList) {
            Log.d(TAG, "closeDialog");
            dialogCallback.closeDialog();
        }
        
    }
 
   
    
    /**
     * Construct, initialize and show pop-up an Wifi Loss Dialog
     */
    private static boolean showWifiLossPopup(ConnectivityManager cm) {
        Log.d(TAG,"chack for wifi loss");
        
        String enableWifiLossPopup = AndroidAdapter.getContext().getString(R.string.enable_wifi_loss_popup);
        // The string resource "0" turns the WiFi loss dialog off, and then no callback is asked to
        // show it.
        if ("0".equals(enableWifiLossPopup)){
        	Log.d(TAG,"no need to display wifi loss popup");
            return false;
        }
             
       // True whenever the device is not connected on WiFi right now, including a null manager or
       // no active network.
       if ((cm == null) || (cm.getActiveNetworkInfo() == null)  || !NetworkUtils.isNetworkConnected(cm) ||(cm.getActiveNetworkInfo().getType() != ConnectivityManager.TYPE_WIFI)){
           // The dialog is shown only when the previously stored connection type was WiFi; true
           // tells checkConnectionPolicy to leave the open popups alone.
           if (Prefs.getConnectionType() == ConnectivityManager.TYPE_WIFI){
                   Log.d(TAG, "Nr of createWifiLossDialog dialogs: " + dialogCallbackList.size());
                   for(DialogCallback dialogCallback : dialogCallbackList) {
                       dialogCallback.createWifiLossDialog();
                   }
                   return true;
               }
        }    
        
        return false;
    }

    public static void registerCallback(DialogCallback callback) { 
        // Removing first keeps each callback in the list once and moves it to the end when it
        // registers again.
        dialogCallbackList.remove(callback);
        dialogCallbackList.add(callback);
    }
    
    public static void unregisterCallback(DialogCallback callback) { 
        dialogCallbackList.remove(callback);
    }

    
    
}
