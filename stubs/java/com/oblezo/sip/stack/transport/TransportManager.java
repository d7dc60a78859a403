/*
 * Stand-in for the SIP library's TransportManager (the library can't be had here): one javax.sip
 * (jain-sip-ri) stack, a listening point per TransportInfo, and the local Contact of a transport.
 */
package com.oblezo.sip.stack.transport;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.sip.ListeningPoint;
import javax.sip.SipFactory;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.address.AddressFactory;
import javax.sip.header.HeaderFactory;
import javax.sip.message.MessageFactory;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.dialog.NIDialog;
import com.oblezo.sip.stack.message.Contact;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.transaction.ServerTransaction;

public class TransportManager {

	/** Takes the requests that arrive outside any dialog. */
	public interface RequestListener {
		void incomingRequest(ServerTransaction st, SipRequest r, TransportInfo ti);
	}

	private static final SipFactory FACTORY = SipFactory.getInstance();
	public static final HeaderFactory HEADERS;
	public static final MessageFactory MESSAGES;
	public static final AddressFactory ADDRESSES;
	private static SipStack stack;
	private static final Map<SipProvider, TransportInfo> TRANSPORTS = new HashMap<SipProvider, TransportInfo>();

	static {
		FACTORY.setPathName("gov.nist");
		try {
			HEADERS = FACTORY.createHeaderFactory();
			MESSAGES = FACTORY.createMessageFactory();
			ADDRESSES = FACTORY.createAddressFactory();
		} catch (javax.sip.PeerUnavailableException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private static synchronized SipStack getStack() throws SipException {
		if (stack == null) {
			Properties p = new Properties();
			p.setProperty("javax.sip.STACK_NAME", "miniphone");
			p.setProperty("javax.sip.AUTOMATIC_DIALOG_SUPPORT", "off");
			try {
				stack = FACTORY.createSipStack(p);
				stack.start();
			} catch (Exception e) {
				throw new SipException("cannot start the SIP stack", e);
			}
		}
		return stack;
	}

	/** Listens on the transport's local address; requests outside dialogs go to the listener. */
	public static synchronized void listen(TransportInfo ti, RequestListener listener) throws SipException {
		try {
			ListeningPoint lp = getStack().createListeningPoint(ti.getLocalHost(), ti.getLocalPort(), ti.getTransport());
			SipProvider provider = stack.createSipProvider(lp);
			provider.addSipListener(NIDialog.stackListener());
			ti.listener = listener;
			ti.provider = provider;
			TRANSPORTS.put(provider, ti);
		} catch (Exception e) {
			throw new SipException("cannot listen on " + ti, e);
		}
	}

	/** Stops listening on the transport. */
	public static synchronized void close(TransportInfo ti) {
		if (ti.provider == null)
			return;
		TRANSPORTS.remove(ti.provider);
		try {
			ListeningPoint lp = ti.provider.getListeningPoint(ti.getTransport());
			stack.deleteSipProvider(ti.provider);
			stack.deleteListeningPoint(lp);
		} catch (Exception e) {
			// already gone
		}
		ti.provider = null;
	}

	/** The transport a provider listens for. */
	public static synchronized TransportInfo find(SipProvider provider) {
		return TRANSPORTS.get(provider);
	}

	public static Contact getLocalContact(TransportInfo ti, String user) throws SipException {
		return new Contact("<sip:" + user + "@" + ti.getLocalHost() + ":" + ti.getLocalPort() + ">");
	}
}
