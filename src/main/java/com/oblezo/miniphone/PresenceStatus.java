/*
 * Wraps an open or closed presence value. The string constructor lowercases its input before the
 * enum lookup, so OPEN maps to open.
 */
package com.oblezo.miniphone;

public class PresenceStatus {

	public static enum PresenceValue {
		open,
		closed
	}
	
	public PresenceStatus(PresenceValue presence) {
		this.status = presence;
	}
	
	public PresenceStatus(String presence) {
		this.status = PresenceValue.valueOf(presence.toLowerCase());
	}
	
	public PresenceValue status;
	
	@Override
	public String toString() {
		return status.name();
	}
}
