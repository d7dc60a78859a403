package com.oblezo.android.pico.data;

/**
 * One server address: a host and a port.
 */
public class IPHolder {

	public String ip;
	/**
	 * Kept as given, without a range check.
	 */
	public int port;

	public IPHolder(String ip, int port) {
		this.ip = ip;
		this.port = port;
	}
}
