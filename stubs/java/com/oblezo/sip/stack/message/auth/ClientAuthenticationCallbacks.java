/*
 * Stand-in for the SIP library's ClientAuthenticationCallbacks (the library can't be had here).
 */
package com.oblezo.sip.stack.message.auth;

public interface ClientAuthenticationCallbacks {

	/** The credentials to answer a 401/407 challenge of the given realm with, or null. */
	SecurityTriad getSecurityTriad(String realm);
}
