/*
 * An immutable value object: every field is final, is set once by the constructor and is only read
 * through getters, so an instance never changes after it is built.
 */
package com.oblezo.android.pico.c2dm;

/**
 * The parameters of a call announced by a push message, kept until the call is set up.
 */
public class C2dmCallParams {

	private final String callId;
	private final String callerId;
	private final String from;
	private final String to;
	/**
	 * The port and the transport type are kept as strings and are not parsed or checked here.
	 */
	private final String mvpnsSipHost;
	private final String mvpnsSipPort;
	private final String sswTransportType;
	/**
	 * Only stored and returned here; nothing in this class compares it with the clock.
	 */
	private final long expiryTime;

	public C2dmCallParams(String callId, String callerId, String from, String to, String mvpnsSipHost,
			String mvpnsSipPort, String sswTransportType, long expiryTime) {
		this.callId = callId;
		this.callerId = callerId;
		this.from = from;
		this.to = to;
		this.mvpnsSipHost = mvpnsSipHost;
		this.mvpnsSipPort = mvpnsSipPort;
		this.sswTransportType = sswTransportType;
		this.expiryTime = expiryTime;
	}

	public String getCallId() {
		return callId;
	}

	public String getCallerId() {
		return callerId;
	}

	public String getFrom() {
		return from;
	}

	public String getTo() {
		return to;
	}

	public String getMvpnsSipHost() {
		return mvpnsSipHost;
	}

	public String getMvpnsSipPort() {
		return mvpnsSipPort;
	}

	public String getSswTransportType() {
		return sswTransportType;
	}

	public long getExpiryTime() {
		return expiryTime;
	}
}
