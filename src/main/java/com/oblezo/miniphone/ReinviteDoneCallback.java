package com.oblezo.miniphone;

/** Callback used after a reinvite was done.
 *
 */
public interface ReinviteDoneCallback {

	
	/** This method is called when the reinvite of the session is done.
	 * 
	 * @param s The session that was reinvited.
	 */
	public void reinviteDone(final Session s);
}
