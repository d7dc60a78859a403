/*
 * Stand-in for the SIP library's SecurityTriad (the library can't be had here): user name, password
 * and realm that answer a digest challenge.
 */
package com.oblezo.sip.stack.message.auth;

public class SecurityTriad {

	private final String userName;
	private final String password;
	private final String realm;

	public SecurityTriad(String userName, String password, String realm) {
		this.userName = userName;
		this.password = password;
		this.realm = realm;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}

	public String getRealm() {
		return realm;
	}
}
