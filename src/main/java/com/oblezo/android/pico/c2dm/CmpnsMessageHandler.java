/*
 * Parses push-message strings into CmpnsMessage objects and routes each one, by its "messageType"
 * attribute, to a handler for that type. A raw string enters through handleCmpnsMessage(String,
 * boolean) and is parsed by getCmpnsMessage. Its type code is then looked up in CmpnsMessageType,
 * and a switch dispatches to the handler. The appOpen flag suppresses XMPP_NEW_MESSAGE, and it
 * also suppresses INCOMING_CALL unless the enable_foreground_push resource is true. Handlers read
 * named attributes and pass them to notification, preference or call-start code. The incoming-call
 * path stores call parameters in Prefs with a short expiry, then either starts the push call
 * in-process or launches the main activity. Every member is static, so no instance state is held
 * here; shared state lives in Prefs and Prefs2.
 */
package com.oblezo.android.pico.c2dm;

import android.content.Intent;

import com.ixlator.android.cmpnsclient.service.CmpnsMessage;
import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.notification.CommercialMessageObject;
import com.oblezo.android.notification.CommercialMessageUtils;
import com.oblezo.android.notification.NotificationUtils;
import com.oblezo.android.pico.BasePicoActivity;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.login.BasePicoStart;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.ui.GUIUtils;

import java.util.Date;

import org.json.JSONException;

public class CmpnsMessageHandler {

    /**
     * Attribute keys that handleCallMessage reads from an incoming-call message before storing the
     * values through Prefs.setPushModeCallParams.
     */
    private static final String incoming_call_attribute_callId = "callId";
    private static final String incoming_call_attribute_callerId = "callerId";
    private static final String incoming_call_attribute_localTag = "localTag";
    private static final String incoming_call_attribute_remoteTag = "remoteTag";
    /**
     * Key of the attribute whose value handleCmpnsMessage looks up in CmpnsMessageType to choose a
     * handler.
     */
    public static final String message_type = "messageType";
    private static final String incoming_call_attribute_SswTransportType = "SswTransportType";
    private static final String incoming_call_attribute_MvpnsSipHost = "MvpnsSipHost";
    private static final String incoming_call_attribute_MvpnsSipPort = "MvpnsSipPort";

    /**
     * Milliseconds added to the current time to form the expiry passed with the push-call
     * parameters; parameters stored at time T carry T + 5000.
     */
    private static final long PUSH_EXPERETION_TIME_FROM_PUSH_MSG = 5000L;

    private static final String TAG = "CmpnsMessageHandler";


    /**
     * Maps the codes carried in the messageType attribute to the cases of the dispatch switch;
     * OTHER, with an empty code, is the fallback for anything unmatched.
     */
    public enum CmpnsMessageType {
        OTHER(""),

        // Xmpp Notification
        XMPP_NEW_JOINER("c.a.n.n.j"),
        XMPP_NEW_MESSAGE("c.a.n.i.m"),
        XMPP_NEW_MESSAGE_MULTICHAT("c.a.n.i.m.m"),
        //Balance Notification
        BALANCE_UPDATE("c.a.n.b"),
        // Social Notification
        NEW_SOCIAL_JOINER("c.a.n.n.j.s"),
        // Missed call Notification
        MISSED_CALL("c.a.n.m.c"),
        //Incoming Call Notification
        INCOMING_CALL("c.a.n.i.c"),
        // Subscription Expiration Warning Notification
        EXPIRREATION_WARNING("c.a.n.s.e.w"),
        //Social connection notification
        SOCIAL_CONNECTION_APPROVAL("c.a.n.s.p.a"),
        // Costume Message
        CUSTOME_MESSAGE("c.a.n.c"),
        // Keep alive reload configuration
        KEEP_ALIVE_RELOAD_CONFIGURATION_MESSAGE("c.a.n.r.c"),
        //LNP
        LNP("c.a.n.l");


        /**
         * Code compared by findValue; it is fixed per constant at construction.
         */
        private final String value;

        CmpnsMessageType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Linear scan over values() using equals on the stored code, so matching is exact and
         * case-sensitive. A null or unknown msg matches nothing and yields OTHER, because
         * val.value.equals(null) is false.
         */
        public static CmpnsMessageType findValue(String msg) {
            for (CmpnsMessageType val : CmpnsMessageType.values()) {
                if (val.value.equals(msg)) {
                    return val;
                }
            }
            return OTHER;
        }
    };

    /**
     * Returns null both for a null message and when the CmpnsMessage constructor throws
     * JSONException, which is logged and swallowed. For example, a string the constructor cannot
     * parse yields null, and handleCmpnsMessage then returns false.
     */
    public static CmpnsMessage getCmpnsMessage(String message) {

        CmpnsMessage cmpnsMessage = null;
        if (message == null) {
            Log.d(TAG, "no message body to use");

        } else {

            Log.d(TAG, "startApplication " + message);

            try {
                cmpnsMessage = new CmpnsMessage(message);
                Log.i(TAG, "Got a message of type " + cmpnsMessage.getDisplayType());
                Log.i(TAG, cmpnsMessage.toString());
            } catch (JSONException e) {
                Log.e(TAG, "Oops", e);
            }

        }

        return cmpnsMessage;
    }


    /**
     * Entry point for raw strings. It passes a new, empty Intent, which only the incoming-call
     * path fills in and starts.
     */
    public static boolean handleCmpnsMessage(String message, boolean appOpen) {
        CmpnsMessage cmpnsMessage = getCmpnsMessage(message);
        return handleCmpnsMessage(cmpnsMessage, appOpen, new Intent());
    }

    /**
     * Returns false only for a null message or a type that reaches default. OTHER has no case of
     * its own, so it lands there. Every named case returns true, including ones that take no
     * action, such as XMPP_NEW_MESSAGE while appOpen is true.
     */
    public static boolean handleCmpnsMessage(CmpnsMessage cmpnsMessage, boolean appOpen, Intent intent) {
        boolean isHandled = false;
        if (cmpnsMessage != null) {
            // Assumed handled up front; only the default branch resets this to false.
            isHandled = true;
            String messageType = cmpnsMessage.getAttribute(message_type);
            CmpnsMessageType cmpnsMessageType = CmpnsMessageType.findValue(messageType);
            Log.d(TAG, "cmpnsMessageType: " + cmpnsMessageType);
            switch (cmpnsMessageType) {
                case XMPP_NEW_JOINER:
                    handleXMPPNewJoiner(cmpnsMessage);
                    break;
                case XMPP_NEW_MESSAGE:
                    //if we are in main already, don't handle
                    if (appOpen) {

                    } else {

                        handleXMPPMessage(cmpnsMessage);

                    }
                    break;
                case XMPP_NEW_MESSAGE_MULTICHAT:
                    handleXMPPMessageMultichat(cmpnsMessage);
                    break;
                case BALANCE_UPDATE:
                    handleBalanceUpdate(cmpnsMessage);
                    break;
                case NEW_SOCIAL_JOINER:
                    handleNewSocialJonier(cmpnsMessage);
                    break;
                case MISSED_CALL:
                    handleMissedCall(cmpnsMessage);
                    break;
                case INCOMING_CALL:
                    // With appOpen true and enable_foreground_push false, the call is skipped but
                    // still reported as handled. With appOpen false, the resource is not consulted
                    // at all.
                    if (appOpen && !PicoUtils.getStringBoolean(R.string.enable_foreground_push)) {
                        // foreground push disabled while the app is open: nothing to do

                    } else {
                        handleCallMessage(intent, cmpnsMessage);

                    }

                    break;
                case EXPIRREATION_WARNING:
                    handleExpiratoinWarning(cmpnsMessage);
                    break;
                case SOCIAL_CONNECTION_APPROVAL:
                    handleSocialConnectionApproval(cmpnsMessage);
                    break;
                case CUSTOME_MESSAGE:
                    handleCostumeMessage(cmpnsMessage);

                    break;

                case KEEP_ALIVE_RELOAD_CONFIGURATION_MESSAGE:
                    //todo check if need to implement
                    break;

                case LNP:
                    handleLnp();
                    break;


                default:
                    isHandled = false;
                    break;
            }


        }

        return isHandled;

    }


    /**
     * Stores the PEERLESS_NLP flag persistently in Prefs2 before posting the matching
     * notification.
     */
    private static void handleLnp() {
        Prefs2.setBoolean(Prefs2.PF.PEERLESS_NLP, true);
        NotificationUtils.getInstance().addNotificationNlp();

    }


    /**
     * Copies the body, header and url attributes into a commercial message of type OTHER; the two
     * null arguments are passed through as given.
     */
    private static void handleCostumeMessage(CmpnsMessage cmpnsMessage) {
        String msg = cmpnsMessage.getAttribute("body");
        String header = cmpnsMessage.getAttribute("header");
        String url = cmpnsMessage.getAttribute("url");
        CommercialMessageUtils.createCommercialMessage(CommercialMessageObject.CommercialMessageType.OTHER, null, null, msg, header, url);
    }


    /**
     * Both the mode-change preference and the xmpp_ui_enable resource must be true. Otherwise no
     * sound or notification is produced, while the dispatcher still reports the message as
     * handled.
     */
    private static void handleXMPPMessage(CmpnsMessage cmpnsMessage) {
        //only if enmable onModeChange enable and xmppEnabled

        if (Prefs.getEnableApllicationOnModeChange() && PicoUtils.getStringBoolean(R.string.xmpp_ui_enable)) {
            String from = cmpnsMessage.getAttribute("jid");
            String body = cmpnsMessage.getAttribute("body");
            PicoUtils.playNitificationSound();
            NotificationUtils.getInstance().addNotificationXMPPNewMessage(from, body);
        }
    }


    /**
     * Same gate as handleXMPPMessage, but the sender passed to the notification is the roomId
     * attribute instead of jid, through the same single-chat notification call.
     */
    private static void handleXMPPMessageMultichat(CmpnsMessage cmpnsMessage) {
        //only if enmable onModeChange enable and xmppEnabled
        if (Prefs.getEnableApllicationOnModeChange() && PicoUtils.getStringBoolean(R.string.xmpp_ui_enable)) {
            String from = cmpnsMessage.getAttribute("roomId");
            String body = cmpnsMessage.getAttribute("body");
            PicoUtils.playNitificationSound();
            NotificationUtils.getInstance().addNotificationXMPPNewMessage(from, body);
        }
    }

    /**
     * Unlike the two message handlers, this has no preference gate: the sound plays and the
     * notification is added for every joiner message.
     */
    private static void handleXMPPNewJoiner(CmpnsMessage cmpnsMessage) {
        String body = cmpnsMessage.getAttribute("body");
        PicoUtils.playNitificationSound();
        NotificationUtils.getInstance().addNotificationXMPPNewJoiner(body);

    }


    private static void handleBalanceUpdate(CmpnsMessage cmpnsMessage) {
        String amount = cmpnsMessage.getAttribute("amount");
        String currency = cmpnsMessage.getAttribute("currency");
        String expirationDate = cmpnsMessage.getAttribute("expirationDate");
        String eventType = cmpnsMessage.getAttribute("eventType");
        String eventIdentifier = cmpnsMessage.getAttribute("eventIdentitfier");
        String eventCost = cmpnsMessage.getAttribute("eventCost");

    }


    private static void handleNewSocialJonier(CmpnsMessage cmpnsMessage) {
        String socialId = cmpnsMessage.getAttribute("socialId");
        String socialType = cmpnsMessage.getAttribute("socialType");
        String socialName = cmpnsMessage.getAttribute("socialName");
        String phone = cmpnsMessage.getAttribute("primaryPhoneNumber");
    }


    private static void handleMissedCall(CmpnsMessage cmpnsMessage) {
        //can be implememtned if GUI notification Layer will be ready
    }


    /**
     * Public so it can also be called directly with a caller-supplied intent. The intent is used
     * only when the app is not open.
     */
    public static void handleCallMessage(Intent intent, CmpnsMessage cmpnsMessage) {


        // The current session count is compared for equality with the nr_of_sip_sessions resource
        // parsed by Integer.valueOf, which throws NumberFormatException if the resource is not
        // numeric. For example, with the resource at "2", two sessions mean the push is only
        // logged, while one session lets the call proceed.
        boolean connectedToAgent = MVPhoneCommands.getSessions().size() == Integer.valueOf(AndroidAdapter.getContext()
                .getString(R.string.nr_of_sip_sessions));
        if (connectedToAgent) {
            Log.d(TAG, "reached to the limit of sessions");
        } else {

            // Sip Message Handeling
            BasePicoActivity.acquireActiveCallLock();

            // The active-call lock is taken and the keyguard disabled before any call parameters
            // are stored. Both are undone at the end of this branch, after either start path has
            // returned.
            GUIUtils.disableKeyguard(AndroidAdapter.getContext());

            String callId = cmpnsMessage.getAttribute(incoming_call_attribute_callId);
            String callerId = cmpnsMessage.getAttribute(incoming_call_attribute_callerId);
            String from = cmpnsMessage.getAttribute(incoming_call_attribute_localTag);
            String to = cmpnsMessage.getAttribute(incoming_call_attribute_remoteTag);
            String host = cmpnsMessage.getAttribute(incoming_call_attribute_MvpnsSipHost);
            String port = cmpnsMessage.getAttribute(incoming_call_attribute_MvpnsSipPort);
            String transportType = cmpnsMessage.getAttribute(incoming_call_attribute_SswTransportType);
            Log.d(TAG, "callId " + callId);

            Log.d(TAG, "callerId " + callerId + "999");
            Log.d(TAG, "from " + from);
            Log.d(TAG, "to " + to);
            Log.d(TAG, "MvpnsSipHost " + host);
            Log.d(TAG, "MvpnsSipPort " + port);
            Log.d(TAG, "transportType " + transportType);

            // Parameters are written before setPushMode(true), so push mode is never set while the
            // stored parameters are stale from this message's point of view. For example, a push
            // handled at 1,000,000 ms stores an expiry of 1,005,000 ms.
            Prefs.setPushModeCallParams(callId, callerId, from, to, host, port, transportType, new Date().getTime() + PUSH_EXPERETION_TIME_FROM_PUSH_MSG);
            Prefs.setPushMode(true);

            // If the app is open, the call is started in-process, after setting
            // PUSH_CALL_IN_FOREGROUND and initialising settings through LoginManager. If it is not
            // open, the main GUI class is launched instead.
            if (Prefs.isAppOpen()) {
                Prefs2.setBoolean(Prefs2.PF.PUSH_CALL_IN_FOREGROUND, true);
                LoginManager.initClrwSettings();
                BasePicoStart.startPushCall();

            } else {

                // The caller's intent is retargeted rather than replaced, so any extras it already
                // carries reach the main activity. NEW_TASK lets startActivity run from a context
                // that is not an activity. SINGLE_TOP reuses the activity if it is already on top.
                intent.setClass(AndroidAdapter.getContext(),
                        PicoUtils.getMainGuiClass());
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                AndroidAdapter.getContext().startActivity(intent);

            }

            // Restores the keyguard and releases the lock on both start paths, whichever branch
            // above ran.
            GUIUtils.enableKeyguard(AndroidAdapter.getContext());
            BasePicoActivity.releaseActiveCallLock();

            GUIUtils.enableKeyguard(AndroidAdapter.getContext());

        }

    }

    private static void handleExpiratoinWarning(CmpnsMessage cmpnsMessage) {
        String remainingDays = cmpnsMessage.getAttribute("remainingDays");
        String eventDate = cmpnsMessage.getAttribute("eventDate");
    }


    private static void handleSocialConnectionApproval(CmpnsMessage cmpnsMessage) {
        String socialName = cmpnsMessage.getAttribute("body");
    }


}
