package com.oblezo.android.pico.policy;

import java.util.ArrayList;
import java.util.List;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BClientVoipPolicyRule;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;

/**
 * The call policy of a login: the networks (by MCC/MNC, Wi-Fi, mobile data) VoIP calls may use.
 */
public class CallPolicy {

	private static CallPolicy current;
	private final List<BClientVoipPolicyRule> rules = new ArrayList<BClientVoipPolicyRule>();

	/** The new policy is the one in use. */
	public CallPolicy(BCombinedLoginResultWrapper clrw) {
		// Any missing part leaves the rule list empty, which allows every network.
		if (clrw != null && clrw.getAcc() != null && clrw.getAcc().getVpr() != null)
			rules.addAll(clrw.getAcc().getVpr());
		// Every new policy replaces the current one, even one built from a null login.
		synchronized (CallPolicy.class) {
			current = this;
		}
	}

	/** The policy of the last login, null before one. */
	public static synchronized CallPolicy getCurrent() {
		return current;
	}

	/**
	 * With no rules every network is allowed; else a rule for the operator (an empty or "*" MCC/MNC
	 * matches any) must allow the kind of network.
	 */
	public boolean isAllowed(String mcc, String mnc, boolean wifi) {
		if (rules.isEmpty())
			return true;
		// The first rule that matches the operator decides, so a "*" rule placed before a specific
		// one hides it.
		for (BClientVoipPolicyRule rule : rules) {
			if (matches(rule.getMcc(), mcc) && matches(rule.getMnc(), mnc))
				return wifi ? rule.isWifi() : rule.isMobileData();
		}
		return false;
	}

	private static boolean matches(String ruleValue, String value) {
		// A null or unknown operator value matches only a wildcard rule.
		return ruleValue == null || ruleValue.length() == 0 || ruleValue.equals("*") || ruleValue.equals(value);
	}
}
