/*
 * Stand-in for the SIP library's dialog state (the library can't be had here).
 */
package com.oblezo.sip.stack.dialog;

public enum DialogState {
	EARLY,
	CONFIRMED,
	TERMINATED
}
