package com.oblezo.miniphone;

import com.oblezo.sip.stack.message.SipResponse;

/**
 * Lets the application handle a redirect received while registering the account.
 */
public interface RegisterRedirectCallback {
	
	/** Called when register (client transaction) receives a 3xx response.
	 * 
	 * @param account The account that registered.
	 * @param resp The full 3XX response.
	 */
	public void response3xx(final Account account, final SipResponse resp);
}
