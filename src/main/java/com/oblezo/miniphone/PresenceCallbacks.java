package com.oblezo.miniphone;

/**
 * Tells the application about the presence subscriptions that watchers hold on an account.
 */
public interface PresenceCallbacks {

	/**
	 * Why a watcher's subscription ended: the watcher removed it, a NOTIFY got a bad answer, no
	 * answer or a transport error, or it expired.
	 */
	enum SrvSubsRemovedReason {
		UNSUBSCRIBBE_RECEIVED,
		NOTIFY_BAD_ANSWER,
		NOTIFY_RESPONSE_TIMEOUT,
		NOTIFY_TRANSPORT_ERROR,
		SUBSCRIPTION_EXPIRED
	}

	/** The watcher's subscription to the account ended for the given reason. */
	public void serverSubscriptionRemoved(Account account, String userId, SrvSubsRemovedReason reason);

	/** The watcher refreshed its subscription to the account. */
	public void serverSubscriptionUpdated(Account account, String userId);
}
