package com.oblezo.miniphone;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.oblezo.mvutil.Log;
import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.SipHeader;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.auth.SecurityTriad;
import com.oblezo.sip.stack.transaction.ServerTransaction;
import com.oblezo.sip.stack.transport.TransportInfo;
import com.oblezo.sip.stack.transport.TransportManager;
import com.oblezo.sip.stack.util.SipUtil;

/**
 * A SIP account: its user name and credentials, the transport it listens on, its presence status
 * and the PresenceServers that serve its watchers, by watcher.
 */
public class Account implements TransportManager.RequestListener {

	static final String TAG = "Account";

	final String userName;
	final String password;
	final TransportInfo ti;
	/**
	 * Every new account starts as open until setPresenceStatus is called.
	 */
	PresenceStatus presenceStatus = new PresenceStatus(PresenceStatus.PresenceValue.open);
	/**
	 * Keyed like "NOTIFY/presence". Each key keeps its headers in the order they were added.
	 */
	final Map<String, List<SipHeader>> additionalHeaders = new HashMap<String, List<SipHeader>>();
	/**
	 * One server per watcher URI. Every access to this map is synchronized on the map itself.
	 */
	final Map<String, PresenceServer> presenceServers = new HashMap<String, PresenceServer>();

	/** Starts listening on the transport's local address. */
	public Account(String userName, String password, TransportInfo ti) throws SipException {
		this.userName = userName;
		this.password = password;
		this.ti = ti;
		// A failure to listen throws SipException, and no account is created.
		TransportManager.listen(ti, this);
	}

	public String getUserName() {
		return userName;
	}

	public TransportInfo getTI() {
		return ti;
	}

	public SecurityTriad getSecurityTriad(String realm) {
		return new SecurityTriad(userName, password, realm);
	}

	public PresenceStatus getPresenceStatus() {
		return presenceStatus;
	}

	/** Sets the status and notifies every watcher whose subscription is open. */
	public void setPresenceStatus(PresenceStatus status) {
		presenceStatus = status;
		List<PresenceServer> servers;
		synchronized (presenceServers) {
			// Copies under the lock and notifies outside it, so slow NOTIFYs do not hold the map
			// and a removal during the loop cannot break the iteration.
			servers = new ArrayList<PresenceServer>(presenceServers.values());
		}
		for (PresenceServer ps : servers) {
			if (ps.isClosed())
				continue;
			try {
				// A failed notify is only logged, and the remaining watchers are still notified.
				ps.notify(false);
			} catch (SipException e) {
				Log.e(TAG, "cannot notify " + ps, e);
			}
		}
	}

	/** Adds a header that goes into the messages of that key (e.g. "NOTIFY/presence"). */
	public void addAdditionalHeader(String key, SipHeader h) {
		List<SipHeader> list = additionalHeaders.get(key);
		if (list == null)
			additionalHeaders.put(key, list = new ArrayList<SipHeader>());
		list.add(h);
	}

	public void insertAdditionalHeadersToMessage(String key, SipMessage m) throws SipException {
		List<SipHeader> list = additionalHeaders.get(key);
		// When no headers are registered for the key, the message is left unchanged.
		if (list != null)
			for (SipHeader h : list)
				m.addHeader(h);
	}

	public PresenceServer getPresenceServer(String userId) {
		synchronized (presenceServers) {
			return presenceServers.get(userId);
		}
	}

	public void removePresenceServerFromMap(String userId) {
		synchronized (presenceServers) {
			presenceServers.remove(userId);
		}
	}

	/** Ends the watchers' subscriptions and stops listening. */
	public void close() {
		synchronized (presenceServers) {
			for (PresenceServer ps : presenceServers.values())
				ps.close();
			// Servers are closed while the lock is held, and the map is empty afterwards.
			presenceServers.clear();
		}
		TransportManager.close(ti);
	}

	/** A SUBSCRIBE with Event: presence outside a dialog gets a PresenceServer, its answer and the first NOTIFY. */
	@Override
	public void incomingRequest(ServerTransaction st, SipRequest r, TransportInfo ti) {
		try {
			SipHeader event = r.getHeader("Event");
			// Any other method gets 405 before the Event header is checked.
			if (!"SUBSCRIBE".equals(r.getMethod())) {
				st.sendResponse(SipUtil.createResponse(r, 405, "Method Not Allowed", MiniphoneUtils.generateTag()));
				return;
			}
			// Only the event type before any ';' parameters counts, so "presence;id=1" is
			// accepted. A missing header gets 489.
			if (event == null || !"presence".equals(event.getBody().split(";")[0].trim())) {
				st.sendResponse(SipUtil.createResponse(r, 489, "Bad Event", MiniphoneUtils.generateTag()));
				return;
			}
			// A new SUBSCRIBE from the same watcher URI replaces its earlier server.
			String watcher = r.getFrom().getUri();
			PresenceServer ps = new PresenceServer(this, watcher, st);
			if (ti.getProxyHost() != null)
				ps.useOutboundProxy();
			PresenceServer old;
			synchronized (presenceServers) {
				old = presenceServers.put(watcher, ps);
			}
			// The replaced server is closed outside the lock.
			if (old != null)
				old.close();
			// The response goes out before the first NOTIFY, which carries the current status.
			ps.sendSubscribeResponse(st);
			ps.notify(false);
		} catch (SipException e) {
			// Failures are only logged. No error response is sent from here.
			Log.e(TAG, "cannot serve " + r.getMethod(), e);
		}
	}
}
