package com.oblezo.miniphone;

/**
 * The phone: one instance, holding the user agent and the callbacks the application sets.
 */
public class Phone {

	static final String USER_AGENT = "miniphone/1.0";
	/**
	 * Created when the class loads. instance() always returns this object.
	 */
	private static final Phone INSTANCE = new Phone();

	/**
	 * Null until the application sets callbacks.
	 */
	private PresenceCallbacks presenceCallbacks;

	public static Phone instance() {
		return INSTANCE;
	}

	public static String getUserAgent() {
		return USER_AGENT;
	}

	public PresenceCallbacks getPresenceCallbacks() {
		return presenceCallbacks;
	}

	public void setPresenceCallbacks(PresenceCallbacks presenceCallbacks) {
		this.presenceCallbacks = presenceCallbacks;
	}
}
