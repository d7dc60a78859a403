/*
 * Stand-in for the SIP library's SipMessage (the library can't be had here): a javax.sip message
 * read and written through the library's header types.
 */
package com.oblezo.sip.stack.message;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import javax.sip.header.ContentTypeHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.Header;
import javax.sip.header.ToHeader;
import javax.sip.message.Message;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.transport.TransportManager;

public abstract class SipMessage {

	private static final String RECORD_ROUTE = "Record-Route";

	protected Message message;

	/** The javax.sip message behind this one. */
	public Message getMessage() {
		return message;
	}

	public void setMessage(Message message) {
		this.message = message;
	}

	public NameAddress getTo() {
		ToHeader h = (ToHeader) message.getHeader(ToHeader.NAME);
		return new NameAddress(ToHeader.NAME, body(h), h.getAddress().getURI().toString(), h.getTag());
	}

	public NameAddress getFrom() {
		FromHeader h = (FromHeader) message.getHeader(FromHeader.NAME);
		return new NameAddress(FromHeader.NAME, body(h), h.getAddress().getURI().toString(), h.getTag());
	}

	/** The first header of that name, or null. */
	public SipHeader getHeader(String name) {
		Header h = message.getHeader(name);
		return h == null ? null : new SipHeader(name, body(h));
	}

	public List<SipHeader> getRecordRoutes() {
		List<SipHeader> routes = new ArrayList<SipHeader>();
		for (ListIterator<?> it = message.getHeaders(RECORD_ROUTE); it.hasNext();)
			routes.add(new SipHeader(RECORD_ROUTE, body((Header) it.next())));
		return routes;
	}

	public void setRecordRoutes(List<SipHeader> routes) throws SipException {
		message.removeHeader(RECORD_ROUTE);
		for (SipHeader h : routes)
			addHeader(h);
	}

	/** The Expires value, or -1 without the header. */
	public int getExpires() {
		ExpiresHeader h = message.getExpires();
		return h == null ? -1 : h.getExpires();
	}

	/** Sets the Expires header; a negative value removes it. */
	public void setExpires(int expires) throws SipException {
		if (expires < 0)
			message.removeHeader(ExpiresHeader.NAME);
		else
			setHeader(new SipHeader(ExpiresHeader.NAME, Integer.toString(expires)));
	}

	public void setUserAgent(String userAgent) throws SipException {
		setHeader(new SipHeader("User-Agent", userAgent));
	}

	public void setEvent(Event event) throws SipException {
		setHeader(event);
	}

	public void setSubscriptionState(SubscriptionState state) throws SipException {
		setHeader(state);
	}

	public void setContact(Contact contact) throws SipException {
		setHeader(contact);
	}

	public void setBody(byte[] body, String contentType) throws SipException {
		try {
			int slash = contentType.indexOf('/');
			ContentTypeHeader ct = TransportManager.HEADERS.createContentTypeHeader(
					contentType.substring(0, slash), contentType.substring(slash + 1));
			message.setContent(body, ct);
		} catch (ParseException e) {
			throw new SipException("bad content type " + contentType, e);
		}
	}

	/** Puts the header in place of those of the same name. */
	public void setHeader(SipHeader h) throws SipException {
		message.setHeader(header(h));
	}

	/** Adds the header after those of the same name. */
	public void addHeader(SipHeader h) throws SipException {
		message.addHeader(header(h));
	}

	private static Header header(SipHeader h) throws SipException {
		try {
			return TransportManager.HEADERS.createHeader(h.getName(), h.getBody());
		} catch (ParseException e) {
			throw new SipException("bad header " + h, e);
		}
	}

	private static String body(Header h) {
		String s = h.toString();
		return s.substring(s.indexOf(':') + 1).trim();
	}

	@Override
	public String toString() {
		return message.toString();
	}
}
