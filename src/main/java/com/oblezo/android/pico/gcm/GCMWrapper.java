/*
 * Receives push messages through the GCMListener callbacks and turns each one into a local action.
 * A single lazily created instance registers the device with a sender id through GCMRegistrar in
 * initGCM, and treats an empty stored id as unregistered. onMessage first tries the extras as a
 * commercial message. Otherwise it reads the "type" extra and then the "messageType" extra, and
 * either starts a missed-call sync, reloads keep-alive configuration, posts a commercial
 * notification, or copies chosen extras into a CmpnsMessage that sendToReciver broadcasts as JSON.
 * missedCallPushListener is static shared state that outside code sets to receive missed-call
 * numbers.
 */
package com.oblezo.android.pico.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ixlator.android.cmpnsclient.data.Attribute;
import com.google.android.gcm.GCMRegistrar;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.notification.CommercialMessageObject.CommercialMessageType;
import com.oblezo.android.notification.CommercialMessageUtils;
import com.oblezo.android.pico.c2dm.CmpnsMessageHandler.CmpnsMessageType;
import com.oblezo.android.pico.cmms.CmmsKeepAliveManager;
import com.oblezo.android.pico.data.SipParams;
import com.oblezo.android.pico.gcm.MissedCall.MissedCalls;
import com.oblezo.android.pico.gcm.json.BezeqMessage;
import com.oblezo.android.pico.gcm.json.CmpnsMessage;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.mvutil.Log;
import com.oblezo.ws.manager.CmsAttributeWrapper;

import java.util.ArrayList;
import java.util.List;

public class GCMWrapper implements GCMListener {

	public static final String PUSH_STATE_ACTION = "com.ixlator.android.cmpns.action.PUSH_STATE";
	private static final String TAG = "GCMWrapper";
	/**
	 * Key of the short push-type code, read into PushMessageType; it is separate from the
	 * "messageType" extra that selects CmpnsMessageType.
	 */
	private static final String PUSH_TYPE = "type";

	public static interface MissedCallPushListener {
		void onMissedCall(String number);
	}

	/**
	 * Set from outside this class and may be null; onMessage calls it only for the MISSED_CALL
	 * messageType, not for the PUSH_MISSED_CALL type code.
	 */
	public static MissedCallPushListener missedCallPushListener;

	private static GCMWrapper instance = null;

	/**
	 * Synchronized so that concurrent first calls still create only one instance.
	 */
	public static synchronized GCMWrapper getInstance() {
		if (instance == null)
			instance = new GCMWrapper();
		return instance;
	}

	public void initGCM(String senderId) {
		Context context = AndroidAdapter.getContext();
		// Make sure the device has the proper dependencies.
		try {
			// Any exception from either check ends initGCM with only a log, so register is never
			// attempted on such a device.
			GCMRegistrar.checkDevice(context);
			GCMRegistrar.checkManifest(context);
		} catch (Exception e) {
			Log.e(TAG, "can't use GCM " + e);
			return;
		}
		// A stored id means no new registration request is sent; the existing id is only logged.
		if (!isRegistered()) {
			// Registers the application with GCM.
			GCMRegistrar.register(context, senderId);
		} else {
			Log.v(TAG, "Already registered");
			String regId = getRegistrationId();
			Log.i(TAG, "Device regId = " + regId);
		}
	}

	public boolean isRegistered() {
		return getRegistrationId() != null;
	}

	/**
	 * Returns device regId from the GCMRegistrar if the registration has
	 * previously been performed, otherwise null.
	 */
	public String getRegistrationId() {
		Context context = AndroidAdapter.getContext();
		String regId = GCMRegistrar.getRegistrationId(context);

		// GCMRegistrar returns an empty string when no id is stored; mapping it to null lets
		// isRegistered test for null alone.
		if (regId.equals(""))
			regId = null;

		return regId;
	}

	/**
	 * Needs LoginManager to already hold SIP params, because the result is dereferenced without a
	 * check; the user name and the minimum gap in milliseconds go straight to MissedCalls.
	 */
	public static void initMissedCallParams() {
		SipParams params = LoginManager.getSipParams();
		String phoneNumber = params.getSipUserName();
		int gapInMSec = CmsAttributeWrapper.getInstance()
				.getMinMissedCallDurationGap();
		MissedCalls.initMissedCallParams(AndroidAdapter.getContext(),
				phoneNumber, gapInMSec);
	}

	/*-------------------------------------------------------------------------
	 * GCMListener interface
	 *-------------------------------------------------------------------------*/

	@Override
	public void onRegistered(Context context, String regId) {
		Log.i(TAG, "Device registered: regId = " + regId);
	}

	@Override
	public void onUnregistered(Context context, String regId) {
		Log.i(TAG, "Device unregistered");
	}

	/**
	 * Handles an incoming push message.
	 */
	@Override
	public void onMessage(Context context, Intent intent) {
		Log.i(TAG, "Received message. Extras: " + intent.getExtras());
		Bundle msgBundle = intent.getExtras();

		// This check comes first, and a valid message returns here, so its "type" and
		// "messageType" extras are never read.
		BezeqMessage msg = new BezeqMessage(msgBundle);
		if (msg.isValid()) {
			CommercialMessageUtils.createCommercialMessage(
					CommercialMessageType.BEZEQ, msg.messageId, msg.action,
					msg.text, msg.title, msg.url);
			return;
		}

		PushMessageType pmType = PushMessageType.OTHER;

		String mt = msgBundle.getString("messageType");
		CmpnsMessageType cmpnsMessageType = CmpnsMessageType.findValue(mt);
		try {
			// An absent "type" gives null, which matches no value in findValue, so pmType stays
			// OTHER; for example "m" gives PUSH_MISSED_CALL.
			pmType = PushMessageType.findValue(msgBundle.getString(PUSH_TYPE));
		} catch (Exception e) {
		}

		CmpnsMessage msgObj = null;
		// Only PUSH_MISSED_CALL ends handling here; PUSH_INCOMING_CALL and OTHER both go on to the
		// messageType switch below.
		switch (pmType) {
		case PUSH_INCOMING_CALL:
			break;
		case PUSH_MISSED_CALL:
			// Unlike the MISSED_CALL case below, this path starts the sync without notifying
			// missedCallPushListener.
			MissedCalls.startSyncMissedCalls(context);
			return;
		case OTHER:
		default:
			break;
		}

		Log.d(TAG, "cmpnsMessageType: " + cmpnsMessageType);
		switch (cmpnsMessageType) {
		case KEEP_ALIVE_RELOAD_CONFIGURATION_MESSAGE:
			CmmsKeepAliveManager.reloadConfiguration();
			break;
		// The attribute object is built only to read its fields back for the notification; it is
		// never broadcast.
		case CUSTOME_MESSAGE:
			msgObj = createCustomMessageObject(msgBundle);
			CommercialMessageUtils.createCommercialMessage(
					CommercialMessageType.OTHER, msgObj.getAttribute("id"),
					msgObj.getAttribute("messageType"),
					msgObj.getAttribute("body"), msgObj.getAttribute("header"),
					msgObj.getAttribute("url"));
			return;
		case INCOMING_CALL:
			msgObj = createIncomingCallMessageObject(msgBundle);
			break;
		case XMPP_NEW_JOINER:
		case XMPP_NEW_MESSAGE:
		case LNP:
			msgObj = createXMPPMessageObject(msgBundle);
			break;
		// Uses the same builder as the group above; the copied messageType still lets the receiver
		// tell them apart.
		case XMPP_NEW_MESSAGE_MULTICHAT:
			msgObj = createXMPPMessageObject(msgBundle);
			break;
		case MISSED_CALL:
			if (missedCallPushListener != null) {
				// The caller number comes from the "f" extra and is null when that extra is
				// absent.
				String missed = msgBundle.getString("f");
				missedCallPushListener.onMissedCall(missed);

			}
			MissedCalls.startSyncMissedCalls(context);
			return;
		// Any other messageType is handled as an incoming call.
		default:
			msgObj = createIncomingCallMessageObject(msgBundle);
			break;
		}
		// msgObj is still null only after the keep-alive reload case, so nothing is broadcast for
		// it.
		if (null != msgObj) {
			Log.d(TAG, "send cmpns message to reciver: " + msgObj);
			sendToReciver(context, msgObj);
		}
	}

	/**
	 * Each key is used both to read the extra and to name the attribute, so values pass through
	 * under the same names; the title is read from "header".
	 */
	private static final String custom_body = "body";
	private static final String custom_title = "header";
	private static final String custom_url = "url";
	private static final String custom_message_id = "id";

	private static final String incoming_call_attribute_callId = "callId";
	private static final String incoming_call_attribute_callerId = "callerId";
	private static final String incoming_call_attribute_localTag = "localTag";
	private static final String incoming_call_attribute_remoteTag = "remoteTag";
	private static final String incoming_call_attribute_MvpnsSipHost = "MvpnsSipHost";
	private static final String incoming_call_attribute_MvpnsSipPort = "MvpnsSipPort";
	private static final String incoming_call_attribute_SswTransportType = "SswTransportType";

	/**
	 * Always adds all seven attributes in the same order, then the incoming-call messageType that
	 * CmpnsMessageHandler dispatches on. A key missing from the bundle still yields an attribute,
	 * with a null value.
	 */
	private CmpnsMessage createIncomingCallMessageObject(Bundle msgBundle) {
		// The same three constructor arguments are used by every builder in this class.
		CmpnsMessage msgObj = new CmpnsMessage("1", "2", "3");
		List<Attribute> attrList = new ArrayList<Attribute>();

		String consumedString = msgBundle
				.getString(incoming_call_attribute_callId);
		Attribute attr = new Attribute(incoming_call_attribute_callId,
				consumedString);
		attrList.add(attr);
		consumedString = msgBundle.getString(incoming_call_attribute_callerId);
		attr = new Attribute(incoming_call_attribute_callerId, consumedString);
		attrList.add(attr);
		consumedString = msgBundle.getString(incoming_call_attribute_localTag);
		attr = new Attribute(incoming_call_attribute_localTag, consumedString);
		attrList.add(attr);
		consumedString = msgBundle.getString(incoming_call_attribute_remoteTag);
		attr = new Attribute(incoming_call_attribute_remoteTag, consumedString);
		attrList.add(attr);
		consumedString = msgBundle
				.getString(incoming_call_attribute_MvpnsSipHost);
		attr = new Attribute(incoming_call_attribute_MvpnsSipHost,
				consumedString);
		attrList.add(attr);
		consumedString = msgBundle
				.getString(incoming_call_attribute_MvpnsSipPort);
		attr = new Attribute(incoming_call_attribute_MvpnsSipPort,
				consumedString);
		attrList.add(attr);
		consumedString = msgBundle
				.getString(incoming_call_attribute_SswTransportType);
		attr = new Attribute(incoming_call_attribute_SswTransportType,
				consumedString);
		attrList.add(attr);
		attrList.add(new Attribute("messageType", CmpnsMessageType.INCOMING_CALL.getValue()));
		msgObj.setAttribute(attrList);
		return msgObj;
	}

	/**
	 * Copies body, header, url, id and the original messageType in that order; a key missing from
	 * the bundle gives an attribute with a null value, and onMessage reads these five back by
	 * name.
	 */
	private CmpnsMessage createCustomMessageObject(Bundle msgBundle) {
		CmpnsMessage msgObj = new CmpnsMessage("1", "2", "3");
		List<Attribute> attrList = new ArrayList<Attribute>();

		String consumedString = msgBundle.getString(custom_body);
		Attribute attr = new Attribute(custom_body, consumedString);
		attrList.add(attr);
		consumedString = msgBundle.getString(custom_title);
		attr = new Attribute(custom_title, consumedString);
		attrList.add(attr);
		consumedString = msgBundle.getString(custom_url);
		attr = new Attribute(custom_url, consumedString);
		attrList.add(attr);
		consumedString = msgBundle.getString(custom_message_id);
		attr = new Attribute(custom_message_id, consumedString);
		attrList.add(attr);

		consumedString = msgBundle.getString("messageType");
		attr = new Attribute("messageType", consumedString);
		attrList.add(attr);

		msgObj.setAttribute(attrList);
		return msgObj;
	}

	private static final String xmpp_jid = "jid";
	private static final String xmpp_roomId = "roomId";
	private static final String xmpp_body = "body";

	/**
	 * Copies jid, roomId, body and the original messageType, so one builder serves joiner, new
	 * message, LNP and multichat pushes; missing keys give null values.
	 */
	private CmpnsMessage createXMPPMessageObject(Bundle msgBundle) {
		CmpnsMessage msgObj = new CmpnsMessage("1", "2", "3");
		List<Attribute> attrList = new ArrayList<Attribute>();

		String consumedString = msgBundle.getString(xmpp_jid);
		Attribute attr = new Attribute("jid", consumedString);
		attrList.add(attr);

		consumedString = msgBundle.getString(xmpp_roomId);
		attr = new Attribute(xmpp_roomId, consumedString);
		attrList.add(attr);

		consumedString = msgBundle.getString(xmpp_body);
		attr = new Attribute(xmpp_body, consumedString);
		attrList.add(attr);

		consumedString = msgBundle.getString("messageType");
		attr = new Attribute("messageType", consumedString);
		attrList.add(attr);

		msgObj.setAttribute(attrList);

		return msgObj;
	}

	/**
	 * The message goes out as JSON in the "message" extra of a START broadcast to this package only.
	 * Failures are only logged, so the push is dropped without a retry.
	 */
	private void sendToReciver(Context context, CmpnsMessage msgObj) {
		try {

			Intent intent = new Intent();
			intent.setAction("com.ixlator.android.cmpns.action.START");
			// Restricting the intent to this package keeps the broadcast from reaching receivers
			// in other apps.
			intent.setPackage(context.getPackageName());
			intent.putExtra("message", msgObj.toJsonString());
			context.sendBroadcast(intent);

		} catch (Exception e) {
			Log.e("CmpnsService", "Oops", e);
		}
	}

	@Override
	public void onDeletedMessages(Context context, int total) {
		Log.i(TAG, "Received deleted messages notification: " + total);
	}

	@Override
	public void onError(Context context, String errorId) {
		Log.i(TAG, "Received error: " + errorId);
	}

	@Override
	public boolean onRecoverableError(Context context, String errorId) {
		Log.i(TAG, "Received recoverable error: " + errorId);
		// Always reports false after logging, whatever the error id.
		return false;
	}

	/**
	 * OTHER carries an empty value, so an empty "type" extra maps to OTHER just as an absent or
	 * unknown one does.
	 */
	public static enum PushMessageType {
		OTHER(""), PUSH_INCOMING_CALL("c"), PUSH_MISSED_CALL("m"),
		;
		private final String value;

		public String getValue() {
			return value;
		}

		private PushMessageType(String value) {
			this.value = value;
		}

		/**
		 * Scans the constants in order and compares by equals on the constant's value, so a null
		 * argument matches nothing and returns OTHER instead of throwing.
		 */
		public static PushMessageType findValue(String value) {
			for (PushMessageType item : values()) {
				if (item.getValue().equals(value)) {
					return item;
				}
			}
			return OTHER;
		}
	}
}
