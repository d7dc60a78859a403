/*
 * Drives client login: it decides whether to fetch a token, configures the service wrapper from
 * string resources, and applies the combined login result to stored preferences and SIP settings
 * before registering the phone account. State lives in static fields (the login result, SIP
 * parameters, token result and an in-memory open flag) that every method reads or replaces, so
 * callers share one login at a time. The usual order is performGetToken, then initClrwSettings,
 * which copies the result into preferences and ends in updateAccount; reset and signOffClient undo
 * or replace that state. App state is derived by comparing the in-memory flag with the persisted
 * open flag.
 */
package com.oblezo.android.pico.login;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.infra.codec.CodecUtils;
import com.oblezo.android.pico.NumberManipulation.NumberManipulationManager;
import com.oblezo.android.pico.PhApp;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.c2dm.C2dmCallParams;
import com.oblezo.android.pico.c2dm.C2dmUtils;
import com.oblezo.android.pico.cmms.CmmsKeepAlive;
import com.oblezo.android.pico.cmms.CmmsKeepAliveManager;
import com.oblezo.android.pico.cms.CmsKeepAlive;
import com.oblezo.android.pico.cms.CmsKeepAliveManager;
import com.oblezo.android.pico.data.Enums;
import com.oblezo.android.pico.data.OfflineMode;
import com.oblezo.android.pico.data.SipParams;
import com.oblezo.android.pico.genericlogin.LoginClassification;
import com.oblezo.android.pico.policy.CallPolicy;
import com.oblezo.android.pico.policy.ConnPolicy;
import com.oblezo.android.pico.policy.WhiteList;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.preferences.PrefsEnum;
import com.oblezo.android.pico.receivers.OutCallReceiver;
import com.oblezo.mvutil.Log;
import com.oblezo.sip.stack.SipException;
import com.oblezo.ws.hostlynx.services.distribution.DistributionEnums;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.token.base.BTokenResultWrapper;
import com.oblezo.ws.manager.CmsAttributeWrapper;
import com.oblezo.ws.manager.CmsWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The Object of  LoginManager will manage login flow
 */
public class LoginManager {
	
	final static String TAG = "LoginActivity";

    /**
     * Built from the current login result by initClrwSettings, reset or getSipParams;
     * updateAccount and reset dereference it, so one of those builders must have run first.
     */
    private static SipParams sipParams;
    /**
     * Holds the last token result; cleared in push mode and replaced on each non-push token
     * request.
     */
    private static BTokenResultWrapper trw = null;
    /**
     * In-memory half of the app state, paired with the persisted open flag in setAppState and
     * getAppState.
     */
    private static boolean isAppOpen = false;


    /**
     * With UPC_LOGIN, performGetToken skips the token request entirely and reports success.
     */
    public static LoginClassification.LoginMethod loginMethod = LoginClassification.LoginMethod.PICO_LOGIN;

    /**
     * current login
     */
    public static BCombinedLoginResultWrapper clrw = null;

    /**
     * call policy used for all calls
     */
    public static CallPolicy callPolicy;

    public static WhiteList whiteList;

    public static void setConnPolicy(ConnPolicy l_Policy) {
    }

    /**
     * perform request to get token from CMS
     * @return true - success, false - failure
     */
    public static boolean performGetToken() {
        // Starts as success, so when the cmms_enable resource is true or the login method is
        // UPC_LOGIN, no request is made, the token field is left untouched and true is returned.
        boolean result = true;
        if(!PicoUtils.getStringBoolean(R.string.cmms_enable)) {
            if (loginMethod != LoginClassification.LoginMethod.UPC_LOGIN) {
                initCmsWrapper();
                Log.d(TAG, "push mode state " + Prefs.getPushMode());
                // In push mode the token is cleared and the method returns false even though
                // nothing failed, so callers cannot tell this case from a failed request by the
                // result alone.
                if (Prefs.getPushMode()) {
                    trw = null;
                    Log.d(TAG, "push mode don't need cms token");
                    result = false;
                } else {
                    trw = CmsWrapper.getToken();
                    if (trw != null) {
                        Log.d(TAG, "Got the token from the CMS");
                    } else {
                        Log.e(TAG, "Couldn't get the CMS token!");
                        result = false;
                    }
                }
            }
        }
        return result;
    }

    /**
     * initialize Cms Wrapper data
     */
    public static void initCmsWrapper() {

        String cms = AndroidAdapter.getContext().getString(R.string.cms);
        Log.d(TAG, "Distribution Service Base URL:" + cms);

        String token = AndroidAdapter.getContext().getString(R.string.token_service);
        if (token == null) {
            token = cms;
        }
        Log.d(TAG, "Token Service Base URL:" + token);

        Context ctx = AndroidAdapter.getContext().getApplicationContext();

        String brandName = ctx.getString(R.string.branch_name);
        // Integer.parseInt throws NumberFormatException if the resource is not a plain integer.
        int version  = Integer.parseInt(ctx.getString(R.string.cms_version));
        CmsWrapper.CMSVersion cmsVersion = CmsWrapper.CMSVersion.version4;
        // Maps the resource number to a protocol version, e.g. 9 selects version5JSON; any number
        // without a case, such as 3, keeps the version4 default.
        switch(version) {
            case 4: cmsVersion = CmsWrapper.CMSVersion.version4;
                break;
            case 5: cmsVersion = CmsWrapper.CMSVersion.version5;
                break;
            case 9: cmsVersion = CmsWrapper.CMSVersion.version5JSON;
                break;
            case 6: cmsVersion = CmsWrapper.CMSVersion.version6;
                    break;
            case 7: cmsVersion = CmsWrapper.CMSVersion.version7;
                    break;
            case 8: cmsVersion = CmsWrapper.CMSVersion.version8;
                    break;
            default:
                break;
        }

        String[] sslCertificateIssuerFilterArray = AndroidAdapter.getContext().getResources().getStringArray(R.array.ssl_certificate_issuer_filter_list);
        List<String> sslCertificateIssuerFilterList = new ArrayList<String>();
        for(String issuer : sslCertificateIssuerFilterArray)
            sslCertificateIssuerFilterList.add(issuer);


        Log.d(TAG, cmsVersion.toString());
        // The version is set on the wrapper before init receives the URLs and certificate
        // settings.
        CmsWrapper.setCMSVersion(cmsVersion);
    	
        boolean useNativeTrustManager = PicoUtils.getStringBoolean(R.string.use_native_trust_manager);
        CmsWrapper.init(cms, token ,ctx ,brandName , sslCertificateIssuerFilterList, useNativeTrustManager);
        boolean useBase64Headers = PicoUtils.getStringBoolean(R.string.use_base64_headers);
        CmsWrapper.setUseBase64Headers(useBase64Headers);
    }

    /**
     * initialize parameters of BCombinedLoginResultWrapper
     */
    public static void initClrwSettings() {
        // A login result already set in memory is kept; only when none is set is it read from the
        // offline store.
        if (clrw == null) {
            OfflineMode localMode = new OfflineMode(null);
            clrw = localMode.readClrw();
        }

        if(sipParams == null)
            sipParams = new SipParams();
        // SIP settings are rebuilt from the login result before preferences are written, and
        // updateAccount at the end uses them.
        sipParams.setSipConfiguration(clrw);

        saveCLRWSettings();
        handleUPCAttributes();
        // The push flag is cleared here, so the push domain override is applied once per push-mode
        // start and only before updateAccount registers with the overridden proxy.
        if (Prefs.getPushMode()) {
            Log.d(TAG, "push mode read the clrw from the local file ");
            Prefs.setPushMode(false);
            updatePushDomainParams();
        }
        updateAccount();
    }

    /**
     * Overrides the proxy address, port and transport for push mode, preferring service
     * attributes, then the stored push call parameters, then the current values.
     */
    private static void updatePushDomainParams(){
        String SipTransport = sipParams.getSipProxyTransport();
        String SipDomain    = CmsAttributeWrapper.getInstance().getPushSipDomain();
        int sipPort = CmsAttributeWrapper.getInstance().getPushSipPort();
        C2dmCallParams params = Prefs.getPushModeCallParams();
        // Transport comes from the push call parameters when they carry one, otherwise the current
        // proxy transport is kept.
        if (params.getSswTransportType() != null) {
            SipTransport = params.getSswTransportType();

        }

        if (SipDomain == null) {
            SipDomain = params.getMvpnsSipHost();
        }
        Log.d("BBB", "Sip port = " + sipPort);
        // A port of -1 from the attributes means unset, so the port is parsed from the push call
        // parameters instead.
        if (sipPort == -1 ) {
            sipPort = Integer.valueOf(params.getMvpnsSipPort());
        }

        // A still-missing domain or the value "0" falls back to the proxy IP already in the SIP
        // settings.
        if (SipDomain == null || SipDomain.equals("0")) {
            SipDomain = sipParams.getSipProxyIp();
        }

        sipParams.setSipProxyIp(SipDomain);

        sipParams.setSipProxyPort(sipPort);

        sipParams.setSipProxyTransport(SipTransport);
    }


    private static void saveCLRWSettings() {
        Log.d(TAG, "saveCLRWSettings");

        int initialMessageInterval = CmsAttributeWrapper.getInstance().getAppRatingInitialMessageInterval();
        int messageInterval = CmsAttributeWrapper.getInstance().getAppRatingSecondaryMessageInterval();

        // Both intervals must be set (not -1) before either is stored, so one configured value
        // alone changes nothing.
        if(initialMessageInterval != -1 && messageInterval != -1){
            Prefs.setAppRatingInitialMessageInterval(Prefs.getCustomerId(), initialMessageInterval);
            Prefs.setAppRatingSecondaryMessageInterval(Prefs.getCustomerId(), messageInterval);
        }

        if (clrw.getCc() != null && clrw.getCc().getAsm() != null){
                // USER_CONTROLLED leaves the auto-start choice as stored and only allows the user
                // to change it; ENABLED or DISABLED force the value and lock it, e.g. ENABLED
                // stores auto-start true and change allowed false.
                if(clrw.getCc().getAsm() != DistributionEnums.AutoStartupMode.USER_CONTROLLED)
                    Prefs.setAutoStartupMode(clrw.getCc().getAsm() == DistributionEnums.AutoStartupMode.ENABLED);
                Prefs.setEnableAutoStartupModeChange((clrw.getCc().getAsm() == DistributionEnums.AutoStartupMode.USER_CONTROLLED));
        }
        
        //STUN
        Enums.UserControlled stunSetting = Enums.UserControlled.findValue(CmsAttributeWrapper.getInstance().getStunSetting());
        // Only a forced setting overwrites the STUN switch; the mode itself is stored in every
        // case so settings screens can tell whether the user may change it.
        if(stunSetting != Enums.UserControlled.USER_CONTROLLED) {
        	Prefs2.setBoolean(Prefs2.PF.STUN_ENABLED ,(stunSetting == Enums.UserControlled.ENABLED) ? true : false);
        }
        Prefs2.setEnum(Prefs2.PEF.STUN_SETTING, stunSetting);
        
        //VIDEO:
        Enums.UserControlledWithDefaults videoSetting = Enums.UserControlledWithDefaults.findValue(CmsAttributeWrapper.getInstance().getVideoSetting());
        // True once a video choice has been stored, which lets the user-controlled cases below
        // seed a default only the first time.
        boolean isVideoEnableInitialized = (Prefs2.getEnum(Prefs2.PEF.VIDEO_ENABLED_ENUM_EXTENDED_BOOLEAN) != Enums.BooleanExtended.NOT_INITIALIZE) ? true : false;
        switch (videoSetting) {
		case DISABLED: {
			Prefs2.setEnum(Prefs2.PEF.VIDEO_ENABLED_ENUM_EXTENDED_BOOLEAN, Enums.BooleanExtended.FALSE);
			Prefs2.setEnum(Prefs2.PEF.VIDEO_SETTING, Enums.UserControlled.DISABLED);
			break;
		}
		case ENABLED: {
			Prefs2.setEnum(Prefs2.PEF.VIDEO_ENABLED_ENUM_EXTENDED_BOOLEAN, Enums.BooleanExtended.TRUE);
			Prefs2.setEnum(Prefs2.PEF.VIDEO_SETTING, Enums.UserControlled.ENABLED);
			break;
		}
		case USER_CONTROLLED_DEFAULT_DISABLED: {
			// Keeps a choice the user already made; the default is written only when nothing was
			// stored.
			if(!isVideoEnableInitialized) {
				Prefs2.setEnum(Prefs2.PEF.VIDEO_ENABLED_ENUM_EXTENDED_BOOLEAN, Enums.BooleanExtended.FALSE);
			}
			Prefs2.setEnum(Prefs2.PEF.VIDEO_SETTING, Enums.UserControlled.USER_CONTROLLED);
			break;
		}
		case USER_CONTROLLED_DEFAULT_ENABLED: {
			if(!isVideoEnableInitialized) {
				Prefs2.setEnum(Prefs2.PEF.VIDEO_ENABLED_ENUM_EXTENDED_BOOLEAN, Enums.BooleanExtended.TRUE);
			}
			Prefs2.setEnum(Prefs2.PEF.VIDEO_SETTING, Enums.UserControlled.USER_CONTROLLED);
			break;
		}
		}
		
        boolean enableCallInterception = false;
        // Interception is allowed when either the login result or the service attributes enable
        // it.
        if (clrw.getCc() != null){
            enableCallInterception = clrw.getCc().isEci();
        }
        if(!enableCallInterception) {
            enableCallInterception = CmsAttributeWrapper.getInstance().isCallInterceptionEnabled();
        }
        
        Prefs.setCallInterceptionEnabledChange(enableCallInterception);
        // The intent filter is registered only when interception is allowed and the user has it
        // on, passing the current registration state.
        if(enableCallInterception && Prefs.isCallInterceptionEnabled() == PrefsEnum.CallInterceptionState.ENABLED_BY_USER) {
            OutCallReceiver.setCallInterceptionIntentFilter(MVPhoneCommands.isRegistered());
        }
        
        int callInterceptionSettings = CmsAttributeWrapper.getInstance().getCallInterceptionSettings();
        // Attribute values 0 to 3 override whether the user may change interception; 1 and 3 also
        // switch it on, e.g. 1 locks it on and, with the cmms_phone_design resource true,
        // registers the filter regardless of registration. Other values leave the earlier result.
        switch (callInterceptionSettings) {
        case 0:
            Prefs.setCallInterceptionEnabledChange(false);
            break;
        case 1:
            Prefs.setCallInterceptionEnabledChange(false);
            Prefs.setCallInterceptionEnabled(PrefsEnum.CallInterceptionState.ENABLED_BY_USER);
            if(!PicoUtils.getStringBoolean(R.string.cmms_phone_design)){
            	OutCallReceiver.setCallInterceptionIntentFilter(MVPhoneCommands.isRegistered());
            } else {
            	OutCallReceiver.setCallInterceptionIntentFilter(true);
            }
            break;
        case 2:
            Prefs.setCallInterceptionEnabledChange(true);
            break;
        case 3:
            Prefs.setCallInterceptionEnabledChange(true);
            Prefs.setCallInterceptionEnabled(PrefsEnum.CallInterceptionState.ENABLED_BY_USER);
            OutCallReceiver.setCallInterceptionIntentFilter(MVPhoneCommands.isRegistered());
            break;
        default:
            break;
        }

        Log.d(TAG, "check keep alive");
        // Keep-alive interval comes from the login result; the timer is stopped and started so it
        // runs with the interval just read.
        if (clrw.isEka()) {
            Log.d(TAG, "cms keep alive enabled");
            int keepAliveTime = clrw.getKasi();
            new CmsKeepAlive(keepAliveTime,CmsKeepAliveManager.keepAliveResult);
            CmsKeepAlive.getInstance().stopTimer();
            CmsKeepAlive.getInstance().startTimer();
        }
        Log.d(TAG, "CmsAttributeWrapper.getInstance().isKeepAliveEnabled(): "+CmsAttributeWrapper.getInstance().isKeepAliveEnabled());
        // The second keep-alive uses its timeout from the service attributes and is independent of
        // the one above; both can run.
        if (CmsAttributeWrapper.getInstance().isKeepAliveEnabled()) {
            Log.d(TAG, "cmms keep alive enabled");
            int keepAliveTime = CmsAttributeWrapper.getInstance().getKeepAliveTimeOutMin();
            new CmmsKeepAlive(keepAliveTime,CmmsKeepAliveManager.keepAliveResult);
            CmmsKeepAlive.getInstance().stopTimer();
            CmmsKeepAlive.getInstance().startTimer();
        }
        
        Enums.UserControlledWithDefaults numberManipulationSetting = Enums.UserControlledWithDefaults.findValue(CmsAttributeWrapper.getInstance().getNumberManipulationSetting());
        // Number manipulation is visible only when the user controls it; forced ENABLED or
        // DISABLED hide the option.
        switch (numberManipulationSetting) {
		case DISABLED:
		case ENABLED: {
			Prefs2.setBoolean(Prefs2.PF.NUMBER_MANIPULATION_VISIBLE, false);
			break;
		}		
		case USER_CONTROLLED_DEFAULT_DISABLED:
		case USER_CONTROLLED_DEFAULT_ENABLED: {
			Prefs2.setBoolean(Prefs2.PF.NUMBER_MANIPULATION_VISIBLE, true);
		    break;
		}
		}
        // The manager is initialized for every setting except DISABLED, including forced ENABLED.
        if(numberManipulationSetting != Enums.UserControlledWithDefaults.DISABLED) {
        	NumberManipulationManager.getInstance().init();

        	
        	Boolean numberManipulationInit = Prefs2.getBoolean(Prefs2.PF.NUMBER_MANIPULATION_INIT);

        	boolean selected = (numberManipulationSetting == Enums.UserControlledWithDefaults.USER_CONTROLLED_DEFAULT_ENABLED);

        	// The selection default is written only until the init flag is set and only when the
        	// manager produced an object; it is true only for USER_CONTROLLED_DEFAULT_ENABLED.
        	if(!numberManipulationInit && (NumberManipulationManager.numberManipulationObject != null)) {
                Prefs2.setBoolean(Prefs2.PF.NUMBER_MANIPULATION_SELECTED,selected);
        	}        	
        }
        
        int localConnPolicy = Prefs2.getInt(Prefs2.PF.LOCAL_CONNECTION_POLICY);
        Log.d("BBB", "localConnPolicy = " + localConnPolicy);
        // -1 marks the local policy as never set, so the service default is copied once and later
        // logins keep the stored value.
        if (localConnPolicy == -1) {
        	int policy = CmsAttributeWrapper.getInstance().getConnPolicyDefaultSetting();
            Log.d("BBB", "new localConnPolicy = " + policy);
        	Prefs2.setInt(Prefs2.PF.LOCAL_CONNECTION_POLICY, policy);
        }
        
        boolean homeAndGo = CmsAttributeWrapper.getInstance().getHomeAndGoEnabled();
        Log.d("BBB", "homeAndGo = " + homeAndGo);
        // Home-and-go and the home country code are copied on every login, replacing whatever was
        // stored.
        Prefs2.setBoolean(Prefs2.PF.HOME_AND_GO_ENABLED, homeAndGo);
        String homeCountryMcc = CmsAttributeWrapper.getInstance().getHomeCountryMcc();
        Log.d("BBB", "home country mcc = " + homeCountryMcc);
        Prefs2.setString(Prefs2.PF.HOME_COUNTRY_MCC, homeCountryMcc);
    }

    // take UPC params from CMS
    private static void handleUPCAttributes() {
        int limit = CmsAttributeWrapper.getInstance().getOfflineModeCounterLimit();
        // Any value from 0 upward is stored; -1 or less leaves the previous limit.
        if (limit > -1)
            Prefs.setOfflineModeMaxCounter(limit);

    }

    /**
     * clear user login data
     * @param forceFirsttAuthenticate - displaying first authentication screen
     */
    public static void signOffClient(boolean forceFirsttAuthenticate) {

        // Deactivation and the push preference are written before the push service stops and the
        // phone logs out.
        Prefs.setActivated(Prefs.getCustomerId(), false);
        Prefs.setPushServiceEnabled(false);

        LoginManager.closePushService();
        MVPhoneCommands.logout();

        if(forceFirsttAuthenticate)
            Prefs.setRememberMe(false);

        // The persisted open flag is cleared before restarting, so it reads as not open
        // afterwards.
        Prefs.setAppOpen(false);
        PicoUtils.restartApplication();
    }

    public static void closePushService(){
        //stop C2DM and disable push notifications
        C2dmUtils.stopService();

        //send signout message to SSW
        C2dmUtils.addPushSignoutHeader();
    }

    /**
     * update Account
     * @return false if the SIP account could not be updated, true otherwise
     */
    public static boolean updateAccount() {

        if(clrw == null) {
            OfflineMode localMode = new OfflineMode(clrw);
            clrw = localMode.readClrw();
        }

        // Invalid SIP settings skip the account update but still continue to network setup and
        // login below.
        if(sipParams.isSipParamsValid()) {
            try {

                MVPhoneCommands.updateAccount(
                        sipParams.getSipUserName(),
                        sipParams.getSipUserId(),
                        sipParams.getSipUserPassword(),
                        sipParams.getSipDisplayName(),
                        sipParams.getSipProxyDomain(),
                        sipParams.getSipProxyTransportObject(),
                        sipParams.getSipProxyIp(),
                        sipParams.getSipProxyPort());

            } catch (SipException e) {
                Log.e(TAG,"update account error", e);
                // Only a SipException yields false; failures in network setup, login or codec
                // setup are logged and the method still returns true.
                return false;
            }
        }


        try {
            PhApp.reinitNetwork(AndroidAdapter.getContext().getApplicationContext());

            // Login is skipped while a push-mode call is in progress.
            if(!Prefs.getPushModeCallState())
                MVPhoneCommands.login();

        } catch (Throwable e) {
            Log.e(TAG,"login error", e);
        }

        // Codec and call-policy setup run once an account is set, or in stand-alone mode without
        // one.
        if(MVPhoneCommands.isAccountSet() || PicoUtils.isStandAlone()) {
            try {
                MVPhoneCommands.setCodecsForCms(false);
                // Call-policy errors are caught here so they do not trigger the stand-alone codec
                // fallback below.
                try {
                    LoginManager.callPolicy = new CallPolicy(LoginManager.getClrw());
                } catch (Throwable e) {
                    Log.e(TAG, "ConnPolicy: callPolicy error", e);
                }
            } catch (Throwable e) {
                Log.e(TAG, "setCodecsFinal() failed. Running setCodecs().", e);
                // Fallback when CMS codec setup throws: codecs come from the supported_codec_list
                // resource.
                CodecUtils.setCodecsForStandAlone(R.array.supported_codec_list, false, CmsAttributeWrapper.getInstance().getEnablePTimeForSDP());
            }
        }

        return true;
    }

    /**
     * Searches the SMS inbox with each pattern from sms_patterns_array and returns the word after
     * the pattern's "prefix: " text, or an empty string when nothing matches.
     */
    public static String parseSMSMessages () {
        String uuid = "";

        Uri uri = Uri.parse("content://sms/inbox");
        String[] patterns = AndroidAdapter.getContext().getResources().getStringArray(R.array.sms_patterns_array);

        for (int i=0; i < patterns.length; i++) {
            // A fresh inbox query is made for each pattern, and each cursor is closed once its
            // messages are scanned.
            Cursor c= AndroidAdapter.getContext().getContentResolver().query(uri, null, null ,null,null);
            Pattern pattern = Pattern.compile(patterns[i]);
            if (c.moveToFirst()) {
                do{
                    try{
                        String msgBody = c.getString(c.getColumnIndexOrThrow("body"));
                        Matcher m = pattern.matcher(msgBody);
                        if(m.find()){
                            // the UUID is the word following the pattern's "prefix: " in the message body
                            int ind = msgBody.indexOf(patterns[i].substring(0,patterns[i].indexOf(": ")));
                            // Example: body "Your Code: ab12. Thanks" with a pattern starting
                            // "Code: " gives the substring ": ab12. Thanks", which splits on
                            // spaces or dots into ":", "ab12", ... and index 1, "ab12", is taken.
                            ind = ind + msgBody.substring(ind,msgBody.length()).indexOf(": ");
                            uuid = msgBody.substring(ind,msgBody.length()).split("[ \\.]")[1];
                            Log.d(TAG,"Found UUID in SMS message");
                            break;
                        }
                    }catch(IllegalArgumentException e){
                    }catch (Exception e) {
                	}
                }while (c.moveToNext());
            }
            c.close();
        }

       if(uuid.equals("")) {
           Log.d(TAG,"UUID not found in SMS messages");
       }

        return uuid;
    }



    /**
     * get SipParams object
     * @return SipParams object
     */
    public static SipParams getSipParams() {
        
        // Built lazily only in stand-alone mode; otherwise this returns null until
        // initClrwSettings or reset has run.
        if (PicoUtils.getStringBoolean(R.string.stand_alone_enable) && sipParams == null) {
            sipParams = new SipParams();
            OfflineMode localMode = new OfflineMode(null);
            sipParams.setSipConfiguration(localMode.readClrw());
        }
        return sipParams;
    }

    /**
     * Set current BCombinedLoginResultWrapper
     * @param cLRW the new BCombinedLoginResultWrapper
     */
    public static void setClrw(BCombinedLoginResultWrapper cLRW) {
        clrw = cLRW;
    }
    
    /**
     * Load the current BCombinedLoginResultWrapper from the offline store if none is set
     */
    public static void setCLRW() {
        // Unlike getClrw, this loads the offline result whether or not stand-alone mode is
        // enabled.
        if(clrw == null) {
        	OfflineMode localMode = new OfflineMode(null);
            clrw = localMode.readClrw();
        }        
    }

    /**
     * get current combined Login Result Wrapper
     * @return the current combined Login Result Wrapper
     */
    public static BCombinedLoginResultWrapper getClrw() {
        // Reads the offline result only in stand-alone mode; otherwise a null login result is
        // returned as is.
        if (PicoUtils.getStringBoolean(R.string.stand_alone_enable) && clrw == null) {
            OfflineMode localMode = new OfflineMode(null);
            clrw = localMode.readClrw();
        }
        return clrw;
    }

    /**
     * Set current state of the application
     * @param state - ACTIVE,LOGOUT,CRUSHED,CLOSED
     */
    public static void setAppState(AppLoginState state) {
        // Each state sets the in-memory and persisted flags so getAppState maps them back, e.g.
        // CRUSHED stores false in memory and true persisted.
        switch (state) {
            case CLOSED: {
                isAppOpen = false;
                Prefs.setAppOpen(false);
                break;
            }
            case CRUSHED: {
                isAppOpen = false;
                Prefs.setAppOpen(true);
                break;
            }
            case LOGOUT: {
                isAppOpen = true;
                Prefs.setAppOpen(false);
                break;
            }
            case ACTIVE: {
                isAppOpen = true;
                Prefs.setAppOpen(true);
                break;
            }
        }
    }
    /**
     * Identify current status of the application
     * @return current status of the application - ACTIVE,LOGOUT,CRUSHED,CLOSED
     */
    public static AppLoginState getAppState() {
        // The three checks cover mutually exclusive flag pairs, so at most one applies; both flags
        // true leaves ACTIVE.
        AppLoginState stateApp = AppLoginState.ACTIVE;
        //CLOSED
        if (!Prefs.isAppOpen() && !isAppOpen) {
            stateApp = AppLoginState.CLOSED;
        }

        //CRUSH
        if (Prefs.isAppOpen() && !isAppOpen) {
            stateApp = AppLoginState.CRUSHED;
        }

        //LOGOUT
        if (!Prefs.isAppOpen() && isAppOpen) {
            stateApp = AppLoginState.LOGOUT;
        }

        Log.d(TAG, "App state: " + stateApp);
        return stateApp;
    }

    /**
     * Application status
     */
    public enum AppLoginState {
        /**
         * Both flags false.
         */
        CLOSED,
        /**
         * Persisted flag true but in-memory flag false.
         */
        CRUSHED,
        /**
         * In-memory flag true but persisted flag false.
         */
        LOGOUT,
        /**
         * Both flags true.
         */
        ACTIVE
    }

    /**
     * reset Client login data. Log out phone, clear accounts, reload sip parameters.
     * Update account with given BCombinedLoginResultWrapper.
     * @param l_clrw new BCombinedLoginResultWrapper
     */
    public static void reset(BCombinedLoginResultWrapper l_clrw) {
        // The old session is signed off and its accounts cleared before the new result replaces
        // it; sipParams must already exist, since it is rebuilt here rather than created.
        C2dmUtils.addPushSignoutHeader();
        MVPhoneCommands.logout();
        MVPhoneCommands.clearAccounts();
        clrw = l_clrw;
        sipParams.setSipConfiguration(clrw);
        updateAccount();
    }

}
