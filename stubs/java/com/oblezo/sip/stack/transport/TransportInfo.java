/*
 * Stand-in for the SIP library's TransportInfo (the library can't be had here): the transport, the
 * local address it listens on and the outbound proxy requests go through, if any.
 */
package com.oblezo.sip.stack.transport;

import javax.sip.SipProvider;

public class TransportInfo {

	private final String transport;
	private final String localHost;
	private final int localPort;
	private String proxyHost;
	private int proxyPort;
	SipProvider provider;
	TransportManager.RequestListener listener;

	public TransportInfo(String transport, String localHost, int localPort) {
		this.transport = transport;
		this.localHost = localHost;
		this.localPort = localPort;
	}

	public void setProxy(String host, int port) {
		proxyHost = host;
		proxyPort = port;
	}

	public String getTransport() {
		return transport;
	}

	public String getLocalHost() {
		return localHost;
	}

	public int getLocalPort() {
		return localPort;
	}

	public String getProxyHost() {
		return proxyHost;
	}

	public int getProxyPort() {
		return proxyPort;
	}

	public SipProvider getProvider() {
		return provider;
	}

	public TransportManager.RequestListener getRequestListener() {
		return listener;
	}

	@Override
	public String toString() {
		return transport + ":" + localHost + ":" + localPort;
	}
}
