package com.oblezo.miniphone;

/**
 * A call session of the phone; the session callbacks (SDP offer/answer, reinvite, STUN) name it.
 */
public class Session {
}
