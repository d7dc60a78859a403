package com.oblezo.miniphone;

import com.oblezo.sdp.SDPException;

/**
 * The application supplies and checks SDP bodies for offer/answer exchange within a session.
 */
public interface SdpCallbacks {

	/** Application is asked to compose our offer to the remote party.
	 * 
	 * @param closeSession
	 * @param connectionIndex
	 * @param sessionForInvitation
	 * @return the offer
	 * @throws SDPException
	 */
	public byte[] buildOffer(final Session closeSession,  final int connectionIndex, 
			boolean sessionForInvitation) throws SDPException;

	/**
	 * Application is given the remote offer and returns our answer to it for the given connection.
	 */
	public byte[] receivedOffer_buildAnswer(final Session s, byte[] offer, final int connIndex, boolean invitation) throws SDPException;
	
	/** Application is notified that the remote party answered our offer.
	 * 
	 * @param s
	 * @param offer
	 * @param answer
	 * @param connectionIndex
	 * @param negotiatedSession
	 * @throws SDPException 
	 */
	public boolean ourOffer_recevedAnswer(final Session s, byte[] offer, byte[] answer, final int connectionIndex, boolean negotiatedSession) throws SDPException;
}
