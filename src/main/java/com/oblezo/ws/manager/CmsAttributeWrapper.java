/*
 * Reads configuration attributes from the current combined login result that LoginManager holds,
 * and turns them into typed values for the rest of the app. Each public accessor pairs a key
 * constant with one of the private readers: getString, getBoolean, getInt or getIntArray. Every
 * read fetches the wrapper again, so nothing is cached here and results follow whichever login
 * result is current at call time. Missing or unparseable data never throws to callers. Strings
 * come back null, booleans false, ints -1 and int arrays null, unless an accessor maps these to
 * its own default.
 */
package com.oblezo.ws.manager;

import android.util.Log;

import com.ixlator.android.cmpnsclient.service.CmpnsAddress;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.manager.AttributeObjects.CallQualitySettings;

public class CmsAttributeWrapper {

    private static final String TAG = "CmsAttributeWrapper";

    /**
     * Lazily created shared instance. The class keeps no other mutable state, so all reads go
     * straight to the login result.
     */
    private static CmsAttributeWrapper instance = null;

    // General
    public static final String CONN_POLICY_DEFAULT_SETTNGS = "conn.policy.default.setting";
    public static final String SMS_ENABLE = "SMS.send.mode";
    public static final String SMS_MOBOLIE_LIST = "sms.mobile.list";
    public static final String NUMBER_MANIPULATION_SETTING = "number.manipulation.setting";
    public static final String SRTP_LEVEL = "com.oblezo.srtp";
    public static final String SRTP_ENABLED = "srtp.enabled";
    public static final String LOG_LEVEL = "com.oblezo.apploglevel.maximum";
    public static final String CUSTOM_RINGTONE_ENABLED = "custom_ringtone_enabled";
    public static final String LOGIN_BOOT_INTERVAL = "LOGIN_BOOT_INTERVAL";

    // XMPP
    public static final String XMPP_JID = "com.oblezo.xmpp.jid";
    public static final String XMPP_PASSWORD = "com.oblezo.xmpp.password";
    public static final String XMPP_HOST = "com.oblezo.xmpp.host";
    public static final String XMPP_PORT = "com.oblezo.xmpp.port";
    public static final String XMPP_SECONDARY_HOST = "com.oblezo.xmpp.host";
    public static final String XMPP_SECONDARY_PORT = "com.oblezo.xmpp.port";
    public static final String XMPP_DOMAIN = "com.oblezo.xmpp.domain";
    public static final String XMPP_PRESENCE_PRIORITY = "com.oblezo.xmpp.presence.priority.android";
    public static final String XMPP_TLS_ENALBE = "com.oblezo.xmpp.tls.enabled";

    // SIP
    public static final String SIP_SRC_PORT = "sip.src.port";

    // CMS
    public static final String CMS_SIP_PHONE_NUMBER = "com.upc.user.display.name";
    public static final String CMS_VOICE_MAIL_NUMBER = "com.upc.voicemail.number";
    public static final String CMS_ENABLE_REMOTE_PTIME = "com.upc.pcs.sip.enable.remote.ptime";
    public static final String CMS_ENABLE_SDP_PTIME = "com.upc.pcs.sip.sdp.ptime";
    public static final String CMS_MIN_MISSED_CALL_DURATION_GAP = "com.upc.pcs.min_missed_call_duration_gap";
    public static final String CMS_SIP_UREGISTER_TIMEOUT = "com.upc.pcs.sip_unregister_timeout";
    public static final String CMS_REGISTRATION_FAILOVER_DELAY = "com.upc.pcs.registration.failover.delay";
    public static final String CMS_SUPPORT_EMAIL = "com.upc.pcs.support.email";
    public static final String CMS_OFFLINE_MODE_COUNTER_LIMIT = "com.upc.pcs.offline.mode.counter.limit";
    public static final String CMS_SIP_ALG_RTP_TIMEOUT = "com.upc.pcs.sip.alg.rtp.timeout";
    public static final String CMS_SIP_ALG_INVITE_TIMEOUT = "com.upc.pcs.sip.alg.invite.timeout";
    public static final String CALL_INTERCEPTION_ENABLED = "call.interception.enabled";
    public static final String CALL_INTERCEPTION_SETTINGS = "call.interception.settings";
    public static final String CLIP_HEADER_ENABLED = "clip.header.enabled";
    public static final String CONNECTION_TYPE_HEADER_ENABLED = "connection.type.header.enabled";
    public static final String STATIC_REGISTRATION_ENABLED = "static.registration.enabled";
    public static final String STATIC_FO_ENABLED = "static.call.info.enabled";
    public static final String REMOTE_SIP_ACCOUNT_CLIENT = "remote.sip.account.client";
    public static final String REMOTE_SIP_ACCOUNT_SERVER = "remote.sip.account.server";
    public static final String CMS_CMPNS_PRIMARY_IP = "com.upc.pcs.primary.ip";
    public static final String CMS_CMPNS_SECONDARY_IP = "com.upc.pcs.secondary.ip";
    public static final String CMS_CMPNS_PRIMARY_PORT = "com.upc.pcs.primary.port";
    public static final String CMS_CMPNS_SECONDARY_PORT = "com.upc.pcs.secondary.port";
    public static final String APP_RATING_INITIAL_MESSAGE_INTERVAL = "app.rating.initial.message.interval";
    public static final String APP_RATING_SECONDARY_MESSAGE_INTERVAL = "app.rating.secondary.message.interval";
    public static final String CMS_KEEP_ALIVE_RESUBMIT_INTERVAL = "cms.keep.alive.resubmit.interval";
    public static final String CMS_SIP_ERRORS = "com.upc.pcs.show.sip.errors";
    public static final String CLIENT_KEEP_ALIVE_ENABLED = "com.ixlator.cmms.application.client.keep.alive.enabled";
    public static final String CLIENT_KEEP_ALIVE_TIMEOUT_MIN = "com.ixlator.cmms.application.client.keep.alive.timeout";
    public static final String WATCHDOG_INTERVAL = "com.ixlator.application.client.watchdog.interval";

    // Home And Go
    public static final String HOME_AND_GO_ENABLED = "home.and.go.enabled";
    public static final String HOME_COUNTRY_MCC = "home.country.mcc";
    public static final String HOME_AND_GO_MAC_ADDRESS = "home.and.go.mac.address";

    // Push
    public static final String PUSH_SIP_DOMAIN = "push.sip.domain";
    public static final String PUSH_SIP_PORT = "push.sip.port ";

    // STUN
    public static final String STUN_HOST = "stun_host";
    public static final String STUN_PORT = "stun_port";
    public static final String STUN_TIMEOUT = "stun_timeout";
    public static final String STUN_SETTING = "stun_setting";
    public static final String STUN_SIP = "stun_sip";
    public static final String STUN_RTP = "stun_rtp";

    // Content sharing
    public static final String CONTENT_SHARING_PRIMARY_IP = "";
    public static final String CONTENT_SHARING_SECONDARY_IP = "";
    public static final String CONTENT_SHARING_PRIMARY_PORT = "";
    public static final String CONTENT_SHARING_SECONDARY_PORT = "";

    // Video Setting
    public static final String VIDEO_SETTING = "video.setting";

    // Call Quality
    public static final String CALL_QUALITY_ENABLED = "call.quality.enabled";
    public static final String CALL_QUALITY_INTERVAL = "call.quality.interval";
    public static final String CALL_QUALITY_PACKT_LOSS_LEVEL = "call.quality.packet.loss.level";
    public static final String CALL_QUALITY_MSG_INTERVAL  = "call.quality.msg.interval";
    public static final String CALL_QUALITY_TRESHOLD = "call.quality.treshold";

    /**
     * The null check and assignment run under the class lock, so concurrent first calls all
     * receive the same instance from this method.
     */
    public synchronized static CmsAttributeWrapper getInstance() {
        if (instance == null) {
            instance = new CmsAttributeWrapper();
        }
        return instance;
    }

    /**
     * Yields null when there is no login result. Otherwise it passes through whatever getAttribute
     * returns for the key, with no parsing or trimming.
     */
    private String getString(String key) {
        String value = null;
        BCombinedLoginResultWrapper clrw = LoginManager.getClrw();
        if (clrw != null) {
            value = clrw.getAttribute(key);
        }
        return value;
    }

    /**
     * Uses the non-null form, so a missing attribute reads as false. Boolean.valueOf(String) is
     * true only for "true" in any letter case. Any other text, such as "yes" or "1", gives false.
     */
    private Boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    // With supportNull set, a missing attribute yields null instead of false
    private Boolean getBoolean(String key, boolean supportNull) {
        // The value starts at false, so with no login result the method returns false even when
        // supportNull is set. Null is only possible when a wrapper exists but lacks the key.
        Boolean value = false;
        BCombinedLoginResultWrapper clrw = LoginManager.getClrw();
        if (clrw != null) {
            try {
                // getAttribute is called twice here. The null check decides between null and
                // parsing, and the second call supplies the text to parse.
                if (clrw.getAttribute(key) == null && supportNull) {
                    value = null;
                } else {
                    value = Boolean.valueOf(clrw.getAttribute(key));
                }
            } catch (Exception ex) {
                Log.e(TAG, "CMS Atribute " + key + " doesn't exist");
            }
        }
        return value;
    }

    /**
     * Yields -1 when there is no login result, or when the attribute is missing
     * (Integer.valueOf(null) throws NumberFormatException) or not a plain decimal integer. For
     * example, "45" gives 45, while "45s" or " 45" gives -1. Callers cannot tell a stored -1 from
     * a missing value.
     */
    private int getInt(String key) {
        int value = -1;
        BCombinedLoginResultWrapper clrw = LoginManager.getClrw();
        if (clrw != null) {
            try {
                value = Integer.valueOf(clrw.getAttribute(key));
            } catch (Exception ex) {
                Log.e(TAG, "CMS Atribute " + key + " doesn't exist");
            }
        }
        return value;
    }

    /**
     * Parses a comma-separated list, so "10,20,30" gives {10,20,30}. A missing attribute fails on
     * split, and any element that is not a bare integer, such as "10, 20" with its space, fails
     * parseInt. Either failure discards the whole array and returns null. No login result also
     * yields null.
     */
    private int[] getIntArray(String key) {
        int[] value = null;
        BCombinedLoginResultWrapper clrw = LoginManager.getClrw();
        try {
            if (clrw != null) {
                String[] strArray = clrw.getAttribute(key).split(",");
                value = new int[strArray.length];
                for(int i = 0; i < strArray.length; i++) {
                    value[i] = Integer.parseInt(strArray[i]);
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "CMS Atribute " + key + " doesn't exist");
            value = null;
        }
        return value;
    }

    public String getHomeCountryMcc() {
        return getString(HOME_COUNTRY_MCC);
    }

    public int getConnPolicyDefaultSetting() {
        int tmp = getInt(CONN_POLICY_DEFAULT_SETTNGS);
        // Maps the -1 fallback to 0, so a missing or unparseable policy reads as 0. A stored value
        // of -1 is also turned into 0.
        tmp = (tmp == -1) ? 0 : tmp;
        Log.d("BBB","Conn policy is: " + tmp);
        return tmp;
    }

    public boolean isSmsEnabled() {
        return getBoolean(SMS_ENABLE);
    }

    public boolean getHomeAndGoEnabled() {
        return getBoolean(HOME_AND_GO_ENABLED);
    }

    /**
     * Returns getInt's raw result, so -1 means the level is absent or unparseable.
     */
    public int getLoglevel() {
        return getInt(LOG_LEVEL);
    }

    public boolean isXMPPTls() {
        return getBoolean(XMPP_TLS_ENALBE);
    }

    public String getXMPPJid() {
        return getString(XMPP_JID);
    }

    public String getXMPPDomain() {
        return getString(XMPP_DOMAIN);
    }

    public String getXMPPPassword() {
        return getString(XMPP_PASSWORD);
    }

    /**
     * Like the other int accessors without a mapping step, a missing value comes back as -1 rather
     * than a default port.
     */
    public int getXMPPPort() {
        return getInt(XMPP_PORT);
    }

    public String getXMPPHost() {
        return getString(XMPP_HOST);
    }

    public int getXMPPSceondaryPort() {
        return getInt(XMPP_PORT);
    }

    public String getXMPPSceondaryHost() {
        return getString(XMPP_HOST);
    }

    public int getXMPPPriority() {
        return getInt(XMPP_PRESENCE_PRIORITY);
    }

    public String getVoiceMailNumber() {
        return getString(CMS_VOICE_MAIL_NUMBER);
    }

    public String getSipPhoneNumber() {
        return getString(CMS_SIP_PHONE_NUMBER);
    }

    /**
     * Unlike the XMPP and STUN ports, this port is returned as unparsed text, so callers handle
     * its conversion and null.
     */
    public String getSipSrcPort() {
        return getString(SIP_SRC_PORT);
    }

    public String getSupportEmail() {
        return getString(CMS_SUPPORT_EMAIL);
    }

    /**
     * -1 stands for missing or unparseable.
     */
    public int getOfflineModeCounterLimit() {
        return getInt(CMS_OFFLINE_MODE_COUNTER_LIMIT);
    }

    public int getSipAlgRtpTimeout() {
        return getInt(CMS_SIP_ALG_RTP_TIMEOUT);
    }

    public int getSipAlgInviteTimeout() {
        return getInt(CMS_SIP_ALG_INVITE_TIMEOUT);
    }

    public boolean getEnablePTimeForSDP() {
        return getBoolean(CMS_ENABLE_SDP_PTIME);
    }

    public boolean getEnableRemotePTime() {
        return getBoolean(CMS_ENABLE_REMOTE_PTIME);
    }

    public int getMinMissedCallDurationGap() {
        return getInt(CMS_MIN_MISSED_CALL_DURATION_GAP);
    }

    public int getSipUnregisterTimeout() {
        return getInt(CMS_SIP_UREGISTER_TIMEOUT);
    }

    public int getRegistrationFailoverDelay() {
        return getInt(CMS_REGISTRATION_FAILOVER_DELAY);
    }

    public boolean isCallInterceptionEnabled() {
        return getBoolean(CALL_INTERCEPTION_ENABLED);
    }

    public int getCallInterceptionSettings() {
        return getInt(CALL_INTERCEPTION_SETTINGS);
    }

    public boolean isClipHeaderEnabled() {
        return getBoolean(CLIP_HEADER_ENABLED);
    }

    public boolean isConnectionTypeHeaderEnabled() {
        return getBoolean(CONNECTION_TYPE_HEADER_ENABLED);
    }

    public boolean isStaticRegistrationEnabled() {
        return getBoolean(STATIC_REGISTRATION_ENABLED);
    }

    public boolean isStaticCallInfoEnabled() {
        return getBoolean(STATIC_FO_ENABLED);
    }

    public boolean isCustomRingtoneEnabled() {
        return getBoolean(CUSTOM_RINGTONE_ENABLED);
    }

    public int getAppRatingInitialMessageInterval() {
        return getInt(APP_RATING_INITIAL_MESSAGE_INTERVAL);
    }

    public int getAppRatingSecondaryMessageInterval() {
        return getInt(APP_RATING_SECONDARY_MESSAGE_INTERVAL);
    }

    public int getCmsKeepAliveResubmitInterval() {
        return getInt(CMS_KEEP_ALIVE_RESUBMIT_INTERVAL);
    }

    public boolean isKeepAliveEnabled() {
        return getBoolean(CLIENT_KEEP_ALIVE_ENABLED);
    }

    public int getKeepAliveTimeOutMin() {
        return getInt(CLIENT_KEEP_ALIVE_TIMEOUT_MIN);
    }

    public int getWatchdogInterval() {
        int tmp = getInt(WATCHDOG_INTERVAL);
        // Any value below 1 becomes 30, which covers the -1 fallback, 0 and negatives. For
        // example, a missing attribute gives 30 and "5" gives 5.
        tmp = (tmp < 1) ? 30 : tmp;
        return tmp;
    }

    public String[] getSMSOverrideList() {
        String str = getString(SMS_MOBOLIE_LIST);
        // Never returns null. An absent list gives an empty array. String.split drops trailing
        // empty entries, so "a,b,," gives {"a","b"}.
        return (str == null) ? new String[0] : str.split(",");
    }

    /**
     * An explicit true flag wins. Otherwise, an SRTP level of "1" or "2" forces true. Examples: a
     * missing flag with level "2" gives true; a "false" flag with level "0" stays false; a missing
     * flag with no usable level returns null. With no login result at all, the flag reads false,
     * and getSrtpLevel then returns null, so the result is false. Because the return type is
     * Boolean, callers must handle null.
     */
    public Boolean isSRTPEnabled() {
        Boolean enabled = getBoolean(SRTP_ENABLED, true);
        if (enabled == null || !enabled.booleanValue()) {
            SrtpOptions options = getSrtpLevel();
            if (options != null && options != SrtpOptions.NO_SRTP) {
                enabled = true;
            }
        }
        return enabled;
    }

    public int getLoginBootInterval() {
        return getInt(LOGIN_BOOT_INTERVAL);
    }

    /**
     * Exact string matching maps "0", "1" and "2" to the three options in declaration order. A
     * missing value, " 1" or any other text returns null rather than NO_SRTP.
     */
    public SrtpOptions getSrtpLevel() {
        SrtpOptions options = null;
        String srtp = getString(SRTP_LEVEL);
        Log.d("BBB","srtp = " + srtp);
        if (srtp != null) {
            if (srtp.equals("0")) {
                options = SrtpOptions.NO_SRTP;
            } else if (srtp.equals("1")) {
                options = SrtpOptions.ONLY_SRTP;
            } else if (srtp.equals("2")) {
                options = SrtpOptions.SRTP_OUTGOING;
            }
        }
        return options;
    }

    public String getPushSipDomain() {
        return getString(PUSH_SIP_DOMAIN);
    }

    /**
     * Returns -1 whenever getInt cannot parse the stored text as a bare integer.
     */
    public int getPushSipPort() {
        return getInt(PUSH_SIP_PORT);
    }

    public String getStunHost() {
        return getString(STUN_HOST);
    }

    public int getStunPort() {
        return getInt(STUN_PORT);
    }

    public int getStunTimeout() {
        return getInt(STUN_TIMEOUT);
    }

    public int getStunSetting() {
        return getInt(STUN_SETTING);
    }

    public Boolean isStunSipEnabled() {
        // Passing false is the same as the one-argument form. Despite the Boolean return type,
        // this never returns null.
        return getBoolean(STUN_SIP, false);
    }

    public Boolean isStunRtpEnabled() {
        return getBoolean(STUN_RTP, false);
    }

    public String getRemoteSipAccountClient() {
        return getString(REMOTE_SIP_ACCOUNT_CLIENT);
    }

    public String getRemoteSipAccountServer() {
        return getString(REMOTE_SIP_ACCOUNT_SERVER);
    }

    public int getNumberManipulationSetting() {
        return getInt(NUMBER_MANIPULATION_SETTING);
    }

    public int getVideoSetting() {
        return getInt(VIDEO_SETTING);
    }

    /**
     * Each of the five attributes is read on its own with its reader's fallback. A missing part
     * therefore leaves false, -1 or a null array inside the object instead of failing the whole
     * call. The catch only turns exceptions raised by the constructor or setters into a null
     * result.
     */
    public CallQualitySettings getCallQualitySettings() {
        CallQualitySettings qualitySettings = null;
        try {
            qualitySettings = new CallQualitySettings();
            qualitySettings.setEnableCallQualitySettings(getBoolean(CALL_QUALITY_ENABLED));
            qualitySettings.setQosIntervalSec(getInt(CALL_QUALITY_INTERVAL));
            qualitySettings.setTreshold(getInt(CALL_QUALITY_TRESHOLD));
            qualitySettings.setMessageIntervalSec(getInt(CALL_QUALITY_MSG_INTERVAL));
            // The packet-loss levels come from the comma-separated parser, so one malformed entry
            // leaves the whole array null.
            qualitySettings.setPacketLossLevels(getIntArray(CALL_QUALITY_PACKT_LOSS_LEVEL));
        } catch (Exception ex) {
            Log.e(TAG, "CMS Atribute CallQualitySettings doesn't exist");
            qualitySettings = null;
        }

        return qualitySettings;
    }

    public CmpnsAddress getCmpnsPrimaryAddress() {
        String primaryIP = null;
        String primaryPort = null;

        // Both values are read from one wrapper fetch, so the IP and port belong to the same login
        // result.
        BCombinedLoginResultWrapper clrw = LoginManager.getClrw();
        if (clrw != null) {
            primaryIP = clrw.getAttribute(CMS_CMPNS_PRIMARY_IP);
            primaryPort = clrw.getAttribute(CMS_CMPNS_PRIMARY_PORT);
        }

        // Builds an address only when both parts are present. The port is passed on as text
        // without checking its format.
        return (primaryIP != null && primaryPort != null) ? new CmpnsAddress(primaryIP, primaryPort) : null;
    }

    public CmpnsAddress getCmpnsSecondaryAddress() {
        String secondaryIP = null;
        String secondaryPort = null;

        // Same pairing rule as the primary address: one wrapper fetch, and null unless both the IP
        // and the port exist.
        BCombinedLoginResultWrapper clrw = LoginManager.getClrw();
        if (clrw != null) {
            secondaryIP = clrw.getAttribute(CMS_CMPNS_SECONDARY_IP);
            secondaryPort = clrw.getAttribute(CMS_CMPNS_SECONDARY_PORT);
        }

        return (secondaryIP != null && secondaryPort != null) ? new CmpnsAddress(secondaryIP, secondaryPort) : null;
    }

    public boolean isShowSipToast() {
        String showSipErrors = getString(CMS_SIP_ERRORS);
        // Requires exact lowercase "true". Unlike getBoolean's case-insensitive parse, "TRUE"
        // gives false here, and a missing attribute also gives false.
        return "true".equals(showSipErrors);

    }

    public String getHomeAndGoMacAddress() {
        return getString(HOME_AND_GO_MAC_ADDRESS);
    }

    public String getContentSharingPrimaryIp() {
        return getString(CONTENT_SHARING_PRIMARY_IP);
    }

    public String getContentSharingSecondaryIp() {
        return getString(CONTENT_SHARING_SECONDARY_IP);
    }

    /**
     * As with the other int accessors, -1 signals an absent or unparseable port.
     */
    public int getContentSharingPrimaryPort() {
        return getInt(CONTENT_SHARING_PRIMARY_PORT);
    }

    public int getContentSharingSecondaryPort() {
        return getInt(CONTENT_SHARING_SECONDARY_PORT);
    }

    /**
     * Constants are in the same order as the level codes "0", "1" and "2" that getSrtpLevel maps
     * to them. isSRTPEnabled treats every value other than NO_SRTP as enabling SRTP.
     */
    public enum SrtpOptions {NO_SRTP, ONLY_SRTP, SRTP_OUTGOING};
}
