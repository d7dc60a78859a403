package com.ixlator.android.cmpnsclient.service;

/**
 * Stand-in for the CMPNS push client's server address (com.ixlator.android.cmpnsclient.service.CmpnsAddress):
 * host and port as the CMS gives them.
 */
public class CmpnsAddress {

	private final String ip;
	private final String port;

	public CmpnsAddress(String ip, String port) {
		this.ip = ip;
		this.port = port;
	}

	public String getIp() {
		return ip;
	}

	public String getPort() {
		return port;
	}
}
