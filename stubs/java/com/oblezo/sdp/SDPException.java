/*
 * Stand-in for the SDP library's com.oblezo.sdp.SDPException (the library can't be had here): the
 * checked exception of SDP offer/answer work.
 */
package com.oblezo.sdp;

public class SDPException extends Exception {

	public SDPException(String message) {
		super(message);
	}
}
