package com.oblezo.miniphone;

import com.oblezo.sip.stack.message.SipRequest;

/**
 * Reports state changes and incoming NOTIFY requests for a client subscription.
 */
public interface SubscriptionCallbacks {

	enum Reason {
		SUBSCRIBE_NO_ANSWER,
		SUBSCRIBE_AUTH_FAILED,
		SUBCRRIBE_TRANSPORT_ERROR,
		SUBSCRIBE_BAD_ANSWER,
		SUBSCRIBE_OK,
		UNSUBSCRIBE_SEND,
		NOTIFY_SUBSCRIPTION_TERMINATED;
	}
	
	/**
	 * The boolean tells whether the subscription is now active; the reason gives the event that
	 * caused the change.
	 */
	public void subscriptionChanged(SubscriptionClient subscription, boolean subscriptionOk, Reason reason);
	
	/** Callback is notified when a NOTIFY is received for the subscription.
	 * 
	 * @param subscription
	 * @param notify
	 */
	public void incomingNOTIFY(SubscriptionClient subscription, SipRequest notify);
}
