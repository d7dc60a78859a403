package com.oblezo.android.pico.data;

import com.oblezo.mvutil.enums.TransportType;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BSipConfiguration;

/**
 * The SIP account of a login: user, authorization name, password, display name, domain and the
 * soft switch (proxy) address, port and transport.
 */
public class SipParams {

	private String sipUserName;
	private String sipUserId;
	private String sipUserPassword;
	private String sipDisplayName;
	private String sipProxyDomain;
	private String sipProxyIp;
	private int sipProxyPort;
	private String sipProxyTransport;

	/** Takes the account from the login result's SIP configuration (nothing when it has none). */
	public void setSipConfiguration(BCombinedLoginResultWrapper clrw) {
		// Any missing level leaves every field as it was, possibly from an earlier login.
		if (clrw == null || clrw.getAcc() == null || clrw.getAcc().getSc() == null)
			return;
		BSipConfiguration sc = clrw.getAcc().getSc();
		sipUserName = sc.getUn();
		// The authorization name falls back to the user name when the configuration has none.
		sipUserId = sc.getAn() != null ? sc.getAn() : sc.getUn();
		sipUserPassword = sc.getAp();
		// The display name is the user name as well.
		sipDisplayName = sc.getUn();
		sipProxyDomain = sc.getDn();
		sipProxyIp = sc.getSsa();
		sipProxyPort = sc.getSsp();
		// Stored as the enum's name, UDP when absent, so that getSipProxyTransportObject can read
		// it back.
		sipProxyTransport = (sc.getSst() != null ? sc.getSst() : TransportType.UDP).name();
	}

	/** An account can be registered: user, password and soft switch are known. */
	public boolean isSipParamsValid() {
		// Domain, user id and display name are not required.
		return sipUserName != null && sipUserPassword != null && sipProxyIp != null && sipProxyPort > 0;
	}

	public String getSipUserName() {
		return sipUserName;
	}

	public String getSipUserId() {
		return sipUserId;
	}

	public String getSipUserPassword() {
		return sipUserPassword;
	}

	public String getSipDisplayName() {
		return sipDisplayName;
	}

	public String getSipProxyDomain() {
		return sipProxyDomain;
	}

	public String getSipProxyIp() {
		return sipProxyIp;
	}

	public void setSipProxyIp(String sipProxyIp) {
		this.sipProxyIp = sipProxyIp;
	}

	public int getSipProxyPort() {
		return sipProxyPort;
	}

	public void setSipProxyPort(int sipProxyPort) {
		this.sipProxyPort = sipProxyPort;
	}

	public String getSipProxyTransport() {
		return sipProxyTransport;
	}

	public void setSipProxyTransport(String sipProxyTransport) {
		this.sipProxyTransport = sipProxyTransport;
	}

	public TransportType getSipProxyTransportObject() {
		// valueOf throws for text that names no TransportType, for example text set through
		// setSipProxyTransport.
		return sipProxyTransport == null ? TransportType.UDP : TransportType.valueOf(sipProxyTransport);
	}
}
