package com.ixlator.android.cmpnsclient.service;

/**
 * Stand-in for the CMPNS push client's service (com.ixlator.android.cmpnsclient.service.CmpnsService):
 * only its push connection states; pushes reach the app through GCM here.
 */
public class CmpnsService {

	public enum PushState {
		SUCCESS, FAILURE
	}
}
