/*
 * Adapts a combined login result into typed getters and setters for client settings: offline-mode
 * limits, messaging and voice account fields, field visibility, and codec, SMS and DTMF options.
 * Plain settings live as strings in the result's attribute map, and parsers turn absent or
 * malformed text into fixed defaults. SIP account fields live mainly in a nested SIP configuration
 * reached through checkAcc and checkSc, with the attribute map used as a fallback when a field
 * there is empty; SIP setters write both places. SIP field visibility comes from a nested
 * visibility object reached through checkFv. All state sits in the one wrapped result object, and
 * this class keeps none of its own.
 */
package com.oblezo.ws.manager.v5;

import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.StringUtils;
import com.oblezo.mvutil.enums.TransportType;
import com.oblezo.ws.hostlynx.services.commons.cos.DistributionUserCOS.FieldVisibilityStatus;
import com.oblezo.ws.hostlynx.services.distribution.DistributionEnums.ConnectionPolicy;
import com.oblezo.ws.hostlynx.services.distribution.DistributionEnums.DtmfSendMode;
import com.oblezo.ws.hostlynx.services.distribution.DistributionEnums.FeatureTransportTypes;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BAdditionalClientConfiguration;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCodec;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BConfigurationVisibility;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BSimplifiedBasicClientConfiguration;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BSipConfiguration;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BSmsResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;

import java.io.Serializable;
import java.util.List;

/**
 * Wrapper of the container class for some helper methods
 */
public class CLRW implements Serializable {

	/**
	 * Log tag for every message this class writes.
	 */
	private static final String TAG = "CLRW";

	/**
	 * Every accessor reads or writes through this object, so setters change the wrapped result
	 * itself rather than anything held here.
	 */
	private final BCombinedLoginResultWrapper clrw;

	/**
	 * Keys into the wrapped result's string attribute map. Boolean flags are stored as "true" or
	 * "false" by String.valueOf, and limits and ports as decimal text.
	 */
	private static final String IS_CMS_OFFLINE_MODE_ALLOWED = "com.oblezo.cms.offline.mode.allowed";
	private static final String CMS_OFFLINE_MODE_LIMIT = "com.oblezo.cms.offline.mode.limit";

	private static final String IS_XSI_OFFLINE_MODE_ALLOWED = "com.broadsoft.xsi.offline.mode.allowed";
	private static final String XSI_OFFLINE_MODE_LIMIT = "com.broadsoft.xsi.offline.mode.limit";

	private static final String IS_XMPP_ENABLED = "com.broadsoft.features.im.enabled";
	private static final String XMPP_JID = "com.oblezo.xmpp.jid";
	private static final String XMPP_PASSWORD = "com.oblezo.xmpp.password";
	private static final String XMPP_HOST = "com.oblezo.xmpp.host";
	private static final String XMPP_PORT = "com.oblezo.xmpp.port";

	/**
	 * These keys hold either a digit code or a FieldVisibilityStatus name, and both forms are
	 * accepted by parseFieldVisibilityStatusAttribute.
	 */
	private static final String XMPP_JID_VISIBILITY = "com.oblezo.xmpp.visibility.jid";
	private static final String XMPP_PASSWORD_VISIBILITY = "com.oblezo.xmpp.visibility.password";
	private static final String XMPP_HOST_VISIBILITY = "com.oblezo.xmpp.visibility.host";
	private static final String XMPP_PORT_VISIBILITY = "com.oblezo.xmpp.visibility.port";

	/**
	 * The SIP keys below back up the nested SIP configuration; getters read them only when that
	 * configuration exists but its matching field is empty.
	 */
	private static final String IS_SIP_ENABLED = "com.broadsoft.features.voice.enabled";
	private static final String SIP_URL = "com.oblezo.sip.url";
	private static final String SIP_AUTHORIZATION_NAME = "com.oblezo.sip.authorizationname";
	private static final String SIP_PASSWORD = "com.oblezo.sip.password";
	private static final String SIP_HOST = "com.oblezo.sip.host";
	private static final String SIP_PORT = "com.oblezo.sip.port";
	private static final String SIP_TRANSPORT = "com.oblezo.sip.transport";
	private static final String SIP_DISPLAY_NAME = "com.oblezo.sip.display.name";
    private static final String MWI_PHONE_NUMBER = "com.oblezo.mwi.phonenumber";
    private static final String MWI_ENABLE = "com.oblezo.mwi.enabled";

    /**
     * Read by getPresencePriority, which falls back to 25.
     */
    private static final String XMPP_PRESENCE_PRIORITY = "com.oblezo.xmpp.presence.priority.android";
    private static final String ON_THE_PHONE_MODE_ENABLED = "com.oblezo.on.the.phone.mode.enabled";
	private static final String CODEC_ORDER_ENABLE = "com.oblezo.com.codec.order.enabled";
    private static final String XMPP_TLS_ENALBE = "com.oblezo.xmpp.tls.enabled";
	/**
	 * The reference is stored as given. Only checkAcc and the methods built on it test it for
	 * null; every other accessor dereferences it directly, so they need a non-null result.
	 */
	public CLRW(final BCombinedLoginResultWrapper clrw) {
	    this.clrw = clrw;
	}

	public BCombinedLoginResultWrapper getClrw() {
	    return clrw;
	}

	/**
	 * Parses the attribute with Integer.valueOf, which does no trimming. An absent key and any
	 * text it rejects both give defaultValue: "7" gives 7, while " 7", "7.0" or "3000000000"
	 * (beyond int range) give the default.
	 */
	private int parseIntegerAttribute(final String key, final int defaultValue) {
		int res = defaultValue;
		final String attributeValue = clrw.getAttribute(key);
		if (attributeValue != null) {
			try {
				res = Integer.valueOf(attributeValue).intValue();
			} catch (NumberFormatException e) {
			    // malformed value: keep the default
			}
		}
		return res;
	}

	/**
	 * Digits "0", "1" and "2" map to READ_ONLY, READ_ONLY_HIDDEN and READ_WRITE. Any other text is
	 * taken as a constant name, which is how values stored by the set...Visibility methods
	 * (status.name()) read back. An unknown name makes valueOf throw; the catch logs it and keeps
	 * defaultValue, and an absent key also keeps it.
	 */
	private FieldVisibilityStatus parseFieldVisibilityStatusAttribute(final String key, final FieldVisibilityStatus defaultValue) {
		FieldVisibilityStatus res = defaultValue;
		try {
			final String statusStr = clrw.getAttribute(key);
			if (statusStr != null) {
				if (statusStr.equals("0")) {
				    res = FieldVisibilityStatus.READ_ONLY;
				}
				else if (statusStr.equals("1")) {
				    res = FieldVisibilityStatus.READ_ONLY_HIDDEN;
				}
				else if (statusStr.equals("2")) {
				    res = FieldVisibilityStatus.READ_WRITE;
				} else {
				    res = FieldVisibilityStatus.valueOf(statusStr);
				}
			}
		} catch (Throwable t) {
			Log.e(TAG, "Oops", t);
		}
		return res;
	}

	/**
	 * Returns the additional client configuration, or null after logging which link is missing.
	 * checkSc and checkFv both start here, so one null result covers the whole chain.
	 */
	private BAdditionalClientConfiguration checkAcc() {
	    BAdditionalClientConfiguration acc;
	    if (clrw == null) {
	        Log.e(TAG, "CLRW is null!");
	        acc = null;
	    }
	    else {
	        acc = clrw.getAcc();
	        if (acc == null) {
	            Log.e(TAG, "AdditionalClientConfiguration is null. Using hardcoded default.");
	            acc = null;
	        }
	    }
	    return acc;
	}

	/**
	 * Gives null when clrw, its additional configuration or that configuration's SIP part is
	 * missing. The SIP getters then return fixed defaults instead of reading the attribute map.
	 */
	private BSipConfiguration checkSc() {
	    final BAdditionalClientConfiguration acc = checkAcc();
	    BSipConfiguration sc;
	    if (acc == null) {
	        sc = null;
	    } else {
	        sc = acc.getSc();
	        if (sc == null) {
	            Log.e(TAG, "SipConfiguration is null. Using hardcoded default.");
	            sc = null;
	        }
	    }
	    return sc;
	}

    /**
     * Same chain as checkSc, ending at the visibility object. Null makes the SIP visibility
     * getters return READ_ONLY and the setters do nothing.
     */
    private BConfigurationVisibility checkFv() {
        final BAdditionalClientConfiguration acc = checkAcc();
        BConfigurationVisibility fv;
        if (acc == null) {
            fv = null;
        } else {
            fv = acc.getFv();
            if (fv == null) {
                Log.e(TAG, "ConfigurationVisibility is null. Using hardcoded visibility default.");
                fv = null;
            }
        }
        return fv;
    }

	/**
	 * Only the exact lowercase text "true" counts, so an absent key, "TRUE" or "yes" all read as
	 * false. The setter writes String.valueOf(flag), so a value set here reads back unchanged.
	 */
	public boolean isCmsOfflineModeAllowed() {
		final String isCmsEnabledStr = clrw.getAttribute(IS_CMS_OFFLINE_MODE_ALLOWED);
		return "true".equals(isCmsEnabledStr);
	}

	public void setCmsOfflineModeAllowed(final boolean flag) {
		clrw.setAttribute(IS_CMS_OFFLINE_MODE_ALLOWED, String.valueOf(flag));
	}

	/**
	 * Returns 2 when the attribute is absent or not a valid int.
	 */
	public int getCmsOfflineModeLimit() {
		return parseIntegerAttribute(CMS_OFFLINE_MODE_LIMIT, 2);
	}

	public void setCmsOfflineModeLimit(final int cmsOfflineModeLimit) {
		clrw.setAttribute(CMS_OFFLINE_MODE_LIMIT, String.valueOf(cmsOfflineModeLimit));
	}

	/**
	 * These pass-through getters return the login result's own fields unchanged, with no defaults
	 * or null checks added.
	 */
	public String getAuthorizationToken() {
		return clrw.getAt();
	}

	public String getServerToken() {
		return clrw.getSt();
	}

	public boolean isOperationResult() {
		return clrw.isOr();
	}

    public OperationFailureReasons getFailureReason() {
        return clrw.getFr();
    }

    public boolean isUpdateAvailable() {
        return clrw.isUa();
    }

    public boolean isCriticalUpdate() {
        return clrw.isCu();
    }

    public String getCmsUpdateVersionFullIdentifier() {
        return clrw.getUvfi();
    }

    public String getCmsUpdateLink() {
        return clrw.getUl();
    }

    public boolean isCmsEnableKeepAlive() {
        return clrw.isEka();
    }

    /**
     * in seconds
     */
    public int getCmsKeepAliveSecondsInterval() {
        return clrw.getKasi();
    }

	/**
	 * Same rules as the CMS offline pair, under separate keys.
	 */
	public boolean isXsiOfflineModeAllowed() {
		final String isXsiEnabledStr = clrw.getAttribute(IS_XSI_OFFLINE_MODE_ALLOWED);
		return "true".equals(isXsiEnabledStr);
	}

	public void setXsiOfflineModeAllowed(final boolean flag) {
		clrw.setAttribute(IS_XSI_OFFLINE_MODE_ALLOWED, String.valueOf(flag));
	}

	public int getXsiOfflineModeLimit() {
		return parseIntegerAttribute(XSI_OFFLINE_MODE_LIMIT, 2);
	}

	public void setXsiOfflineModeLimit(final int xsiOfflineModeLimit) {
		clrw.setAttribute(XSI_OFFLINE_MODE_LIMIT, String.valueOf(xsiOfflineModeLimit));
	}

	public boolean isXmppEnabled() {
		final String isXmppEnabledStr = clrw.getAttribute(IS_XMPP_ENABLED);
		return "true".equals(isXmppEnabledStr);
	}

	public void setXmppEnabled(final boolean flag) {
		clrw.setAttribute(IS_XMPP_ENABLED, String.valueOf(flag));
	}

	public String getXmppJid() {
		return clrw.getAttribute(XMPP_JID);
	}

	/**
	 * Removes any existing value before storing the new one.
	 */
	public void setXmppJid(final String xmppUserId) {
		clrw.removeAttribute(XMPP_JID);
		clrw.setAttribute(XMPP_JID, xmppUserId);
	}

	/**
	 * Defaults to READ_WRITE, while the SIP visibility getters default to READ_ONLY when the
	 * visibility object is missing.
	 */
	public FieldVisibilityStatus getXmppJidVisibility() {
	    return parseFieldVisibilityStatusAttribute(XMPP_JID_VISIBILITY, FieldVisibilityStatus.READ_WRITE);
	}

	/**
	 * Stores the enum name, which the parser reads back through its valueOf branch; a null status
	 * throws NullPointerException here.
	 */
	public void setXmppJidVisibility(final FieldVisibilityStatus status) {
		clrw.setAttribute(XMPP_JID_VISIBILITY, status.name());
	}

	public String getXmppPassword() {
		return clrw.getAttribute(XMPP_PASSWORD);
	}

	public void setXmppPassword(final String xmppPassword) {
		clrw.setAttribute(XMPP_PASSWORD, xmppPassword);
	}

	public FieldVisibilityStatus getXmppPasswordVisibility() {
	    return parseFieldVisibilityStatusAttribute(XMPP_PASSWORD_VISIBILITY, FieldVisibilityStatus.READ_WRITE);
	}

	public void setXmppPasswordVisibility(final FieldVisibilityStatus status) {
		clrw.setAttribute(XMPP_PASSWORD_VISIBILITY, status.name());
	}

	public String getXmppHost() {
		return clrw.getAttribute(XMPP_HOST);
	}

	public void setXmppHost(final String xmppHost) {
		clrw.setAttribute(XMPP_HOST, xmppHost);
	}

	public FieldVisibilityStatus getXmppHostVisibility() {
	    return parseFieldVisibilityStatusAttribute(XMPP_HOST_VISIBILITY, FieldVisibilityStatus.READ_WRITE);
	}

	public void setXmppHostVisibility(final FieldVisibilityStatus status) {
		clrw.setAttribute(XMPP_HOST_VISIBILITY, status.name());
	}

	/**
	 * Returns 5222 when the attribute is absent or malformed.
	 */
	public int getXmppPort() {
		return parseIntegerAttribute(XMPP_PORT, 5222);
	}

	public void setXmppPort(final int xmppPort) {
		clrw.setAttribute(XMPP_PORT, String.valueOf(xmppPort));
	}

	public FieldVisibilityStatus getXmppPortVisibility() {
	    return parseFieldVisibilityStatusAttribute(XMPP_PORT_VISIBILITY, FieldVisibilityStatus.READ_WRITE);
	}

	public void setXmppPortVisibility(final FieldVisibilityStatus status) {
		clrw.setAttribute(XMPP_PORT_VISIBILITY, status.name());
	}

	public boolean isSipEnabled() {
		final String isSipEnabledStr = clrw.getAttribute(IS_SIP_ENABLED);
		return "true".equals(isSipEnabledStr);
	}

	public void setSipEnabled(final boolean flag) {
		clrw.setAttribute(IS_SIP_ENABLED, String.valueOf(flag));
	}


	/*
	 * Accounts from BSipConfiguration
	 */

	public FieldVisibilityStatus getSipUsernameVisibility() {
	    // Read from the nested visibility object, not the attribute map; READ_ONLY when that
	    // object cannot be reached.
	    final BConfigurationVisibility fv = checkFv();
	    return fv == null ? FieldVisibilityStatus.READ_ONLY : fv.getUv();
	}

	/**
	 * With no visibility object the call does nothing, and no attribute copy is kept.
	 */
	public void setSipUsernameVisibility(final FieldVisibilityStatus status) {
	    final BConfigurationVisibility fv = checkFv();
	    if (fv != null) {
			fv.setUv(status);
		}
	}

	/**
	 * The result is built by StringUtils.makeUri from the SIP configuration's user and domain
	 * parts. If that gives "", the stored SIP_URL attribute is returned instead, which may be
	 * null. With no SIP configuration the result is "" and the attribute is not read.
	 */
	public String getSipUrl() {
	    String res;
        final BSipConfiguration sc = checkSc();
        if (sc == null) {
            res = "";
        } else {
            res = StringUtils.makeUri(sc.getUn(), sc.getDn());
            if ("".equals(res)) {
                res = clrw.getAttribute(SIP_URL);
            }
        }
        return res;
	}

	/**
	 * The attribute is written first and kept even when there is no SIP configuration. The getters
	 * read it back only when a configuration exists with an empty field.
	 */
	public void setSipUrl(final String sipUrl) {
		clrw.setAttribute(SIP_URL, sipUrl);
	    final BSipConfiguration sc = checkSc();
		if (sc != null) {
			sc.setUn(StringUtils.getFirstFromUri(sipUrl));
			sc.setDn(StringUtils.getSecondFromUri(sipUrl));
		}
	}

	/**
	 * Only an empty user name triggers the fallback, and a null one is returned as it is. The
	 * fallback takes the first part of the stored SIP_URL through StringUtils.getFirstFromUri.
	 */
	public String getSipUserName() {
	    String res;
        final BSipConfiguration sc = checkSc();
        if (sc == null) {
            res = "";
        } else {
            res = sc.getUn();
            if ("".equals(res)) {
                final String sipUrl = clrw.getAttribute(SIP_URL);
                res = StringUtils.getFirstFromUri(sipUrl);
            }
        }
        return res;
	}

	/**
	 * Mirrors getSipUserName, taking the second part of SIP_URL when the configuration's domain is
	 * "".
	 */
	public String getSipDomainName() {
	    String res;
        final BSipConfiguration sc = checkSc();
        if (sc == null) {
            res = "";
        } else {
            res = sc.getDn();
            if ("".equals(res)) {
                final String sipUrl = clrw.getAttribute(SIP_URL);
                res = StringUtils.getSecondFromUri(sipUrl);
            }
        }
        return res;
	}

	public FieldVisibilityStatus getSipDomainNameVisibility() {
	    final BConfigurationVisibility fv = checkFv();
	    return fv == null ? FieldVisibilityStatus.READ_ONLY : fv.getDnv();
	}

	public void setSipDomainNameVisibility(final FieldVisibilityStatus status) {
	    final BConfigurationVisibility fv = checkFv();
	    if (fv != null) {
			fv.setDnv(status);
		}
	}

	/**
	 * Returns the SIP configuration's value first, and the SIP_AUTHORIZATION_NAME attribute only
	 * when that value is exactly "".
	 */
	public String getSipAuthorizationName() {
	    String res;
        final BSipConfiguration sc = checkSc();
        if (sc == null) {
            res = "";
        } else {
            res = sc.getAn();
            if ("".equals(res)) {
                res = clrw.getAttribute(SIP_AUTHORIZATION_NAME);
            }
        }
        return res;
	}

	/**
	 * Writes the attribute, then the SIP configuration if present, so both stores hold the same
	 * name afterwards.
	 */
	public void setSipAuthorizationName(final String authorizationName) {
		clrw.setAttribute(SIP_AUTHORIZATION_NAME, authorizationName);
	    final BSipConfiguration sc = checkSc();
	    if (sc != null) {
	        sc.setAn(authorizationName);
	    }
	}

	public FieldVisibilityStatus getSipAuthorizationNameVisibility() {
	    final BConfigurationVisibility fv = checkFv();
	    return fv == null ? FieldVisibilityStatus.READ_ONLY : fv.getAnv();
	}

	public void setSipAuthorizationNameVisibility(final FieldVisibilityStatus status) {
	    final BConfigurationVisibility fv = checkFv();
	    if (fv != null) {
			fv.setAnv(status);
		}
	}

	/**
	 * Same two-store lookup, using the SIP_PASSWORD attribute as the fallback.
	 */
	public String getSipAuthorizationPassword() {
        String res;
        final BSipConfiguration sc = checkSc();
        if (sc == null) {
            res = "";
        } else {
            res = sc.getAp();
            if ("".equals(res)) {
                res = clrw.getAttribute(SIP_PASSWORD);
            }
        }
        return res;
	}

	/**
	 * Both copies are updated with the same value, so a later read gives it back whichever store
	 * answers.
	 */
	public void setSipAuthorizationPassword(final String authorizationPassword) {
		clrw.setAttribute(SIP_PASSWORD, authorizationPassword);
	    final BSipConfiguration sc = checkSc();
	    if (sc != null) {
	        sc.setAp(authorizationPassword);
	    }
	}

	public FieldVisibilityStatus getSipAuthorizationPasswordVisibility() {
	    final BConfigurationVisibility fv = checkFv();
	    return fv == null ? FieldVisibilityStatus.READ_ONLY : fv.getApv();
	}

	public void setSipAuthorizationPasswordVisibility(final FieldVisibilityStatus status) {
	    final BConfigurationVisibility fv = checkFv();
	    if (fv != null) {
			fv.setApv(status);
		}
	}

	/**
	 * Same two-store lookup, with SIP_HOST as the fallback.
	 */
	public String getSipSoftSwitchAddress() {
        String res;
        final BSipConfiguration sc = checkSc();
        if (sc == null) {
            res = "";
        } else {
            res = sc.getSsa();
            if ("".equals(res)) {
                res = clrw.getAttribute(SIP_HOST);
            }
        }
        return res;
	}

	public void setSipSoftSwitchAddress(final String host) {
		clrw.setAttribute(SIP_HOST, host);
	    final BSipConfiguration sc = checkSc();
	    if (sc != null) {
	        sc.setSsa(host);
	    }
	}

	public FieldVisibilityStatus getSipSoftSwitchAddressVisibility() {
	    final BConfigurationVisibility fv = checkFv();
	    return fv == null ? FieldVisibilityStatus.READ_ONLY : fv.getSsav();
	}

	public void setSipSoftSwitchAddressVisibility(final FieldVisibilityStatus status) {
	    final BConfigurationVisibility fv = checkFv();
	    if (fv != null) {
			fv.setSsav(status);
		}
	}

	/**
	 * In the SIP configuration a port of -1 or 0 means unset. For example, getSsp() of 0 with the
	 * attribute "5080" gives 5080, and with no attribute gives 5060. No configuration at all gives
	 * 5060 directly.
	 */
	public int getSipSoftSwitchPort() {
        int res = 5060;
        final BSipConfiguration sc = checkSc();
        if (sc == null) {
            res = 5060;
        } else {
            res = sc.getSsp();
            if ((res == -1) || (res == 0)) {
                res = parseIntegerAttribute(SIP_PORT, 5060);
            }
        }
        return res;
	}

	/**
	 * Stores the port as decimal text and in the configuration, so the 0 and -1 fallback above
	 * applies only when the configuration holds one of those values.
	 */
	public void setSipSoftSwitchPort(final int port) {
		clrw.setAttribute(SIP_PORT, String.valueOf(port));
	    final BSipConfiguration sc = checkSc();
	    if (sc != null) {
	        sc.setSsp(port);
	    }
	}

	public FieldVisibilityStatus getSipSoftSwitchPortVisibility() {
	    final BConfigurationVisibility fv = checkFv();
	    return fv == null ? FieldVisibilityStatus.READ_ONLY : fv.getSspv();
	}

	public void setSipSoftSwitchPortVisibility(final FieldVisibilityStatus status) {
	    final BConfigurationVisibility fv = checkFv();
	    if (fv != null) {
			fv.setSspv(status);
		}
	}

	/**
	 * With no SIP configuration the result is UDP. A null transport in the configuration leads to
	 * the SIP_TRANSPORT attribute, parsed by TransportType.valueOf. An absent attribute, or text
	 * matching no constant name, gives UDP.
	 */
	public TransportType getSipSoftSwitchTransport() {
        TransportType res;
        final BSipConfiguration sc = checkSc();
        if (sc == null) {
            res = TransportType.UDP;
        } else {
            res = sc.getSst();
            if (res == null) {
                final String transport = clrw.getAttribute(SIP_TRANSPORT);
                try {
                    // a missing attribute falls back to UDP as well
                    res = transport == null ? TransportType.UDP : TransportType.valueOf(transport);
                } catch (IllegalArgumentException e) {
                    res = TransportType.UDP;
                }
            }
        }
        return res;
	}

	/**
	 * Stores toString() of the value, and the getter parses it back with valueOf; a null
	 * transportType throws NullPointerException before anything is written.
	 */
	public void setSipSoftSwitchTransport(final TransportType transportType) {
		clrw.setAttribute(SIP_TRANSPORT, transportType.toString());
	    final BSipConfiguration sc = checkSc();
	    if (sc != null) {
	        sc.setSst(transportType);
	    }
	}

	public FieldVisibilityStatus getSipSoftSwitchTransportVisibility() {
	    final BConfigurationVisibility fv = checkFv();
	    return fv == null ? FieldVisibilityStatus.READ_ONLY : fv.getSstv();
	}

	public void setSipSoftSwitchTransportVisibility(final FieldVisibilityStatus status) {
	    final BConfigurationVisibility fv = checkFv();
	    if (fv != null) {
			fv.setSstv(status);
		}
	}

	/**
	 * The display name lives only in the attribute map and has no SIP configuration counterpart.
	 */
	public String getSipDisplayName() {
        return clrw.getAttribute(SIP_DISPLAY_NAME);
	}

	public void setSipDisplayName(final String sipDisplayName) {
		clrw.setAttribute(SIP_DISPLAY_NAME, sipDisplayName);
	}

	/**
	 * Returns 25 when the attribute is absent or malformed.
	 */
	public int getPresencePriority() {
        return parseIntegerAttribute(XMPP_PRESENCE_PRIORITY, 25);
	}

	public void setPresencePriority(int priority) {
		clrw.setAttribute(XMPP_PRESENCE_PRIORITY, String.valueOf(priority));
	}

	/**
	 * Follows the exact "true" rule, so any other stored text reads as false.
	 */
	public boolean isOnThePhoneAllowd() {
		final String isOnThePhoneAllowd = clrw.getAttribute(ON_THE_PHONE_MODE_ENABLED);
		return "true".equals(isOnThePhoneAllowd);
	}

	public void setOnThePhoneAllowd(boolean isOnThePhoneAllowd) {
		clrw.setAttribute(ON_THE_PHONE_MODE_ENABLED, String.valueOf(isOnThePhoneAllowd));
	}

	/**
	 * Gets the codec preference list from the CMS.
	 *
	 * @return list of {@link BCodec}
	 */
	public List<BCodec> getCodesFromCMS() {
		// Returns null rather than an empty list when the basic configuration is missing, so
		// callers must check for null before iterating.
		List<BCodec> list;
		final BSimplifiedBasicClientConfiguration cc = clrw.getCc();
		if (cc == null) {
			Log.e(TAG, "setCodecsForCms(): SimplifiedBasicClientConfiguration is null!");
			list = null;
		} else {
		    list = cc.getCp();
		}
		return list;
	}

	/**
	 * Gives false when the basic configuration is missing.
	 */
	public boolean isSmsEnable() {
		boolean res;
		final BSimplifiedBasicClientConfiguration cc = clrw.getCc();
		if (cc == null) {
			Log.e(TAG, "setCodecsForCms(): SimplifiedBasicClientConfiguration is null!");
			res = false;
		} else {
		    res = cc.isEsms();
		}
		return res;
	}

	/**
	 * Gives WEBSERVICES when the basic configuration is missing.
	 */
	public FeatureTransportTypes getSmsType() {
		FeatureTransportTypes types;
		final BSimplifiedBasicClientConfiguration cc = clrw.getCc();
		if (cc == null) {
			Log.e(TAG, "setCodecsForCms(): SimplifiedBasicClientConfiguration is null!");
			types = FeatureTransportTypes.WEBSERVICES;
		} else {
			types = cc.getSmst();
		}
		return types;
	}

	/**
	 * Sends through the CmsManager singleton rather than through the wrapped result, passing
	 * message before phoneNumber. A null or empty number or a null message is rejected, but an
	 * empty message is sent. It returns true only when a non-null result comes back; any exception
	 * is logged and gives false.
	 */
	public boolean sendSms(final String phoneNumber, final String message) {
		boolean res = false;
		if ((phoneNumber == null) || (phoneNumber.equals(""))) {
			Log.e(TAG, "sendCms phoneNumber is null!");
		} else if (message == null) {
			Log.e(TAG, "sendCms message is null!");
		} else {
			try {
				final BSmsResultWrapper srw = CmsManager.getInstance().sendSms(message, phoneNumber);
				if (srw != null) {
					Log.d(TAG, "Sent an SMS OK: with WS API");
					res = true;
				} else {
					Log.e(TAG, "Could not send the SMS!: with WS API");
				}
			} catch (Exception e) {
				Log.e(TAG, "Error in sendSms API", e);
			}
		}
		return res;
	}

	/**
	 * Gives RTP_INBAND when the basic configuration is missing.
	 */
	public DtmfSendMode getDsm() {
		DtmfSendMode mode;
		final BSimplifiedBasicClientConfiguration cc = clrw.getCc();
		if (cc == null) {
			Log.e(TAG, "getDsm(): SimplifiedBasicClientConfiguration is null!");
			Log.e(TAG, "use DtmfSendMode.RTP_INBAND by default");
			mode = DtmfSendMode.RTP_INBAND;
		} else {
		    mode = cc.getDsm();
		}
		return mode;
	}

	/**
	 * Returns the same nested object the SIP getters read, or null. Changes made through it skip
	 * the attribute copies that the setters here keep.
	 */
	public BSipConfiguration getSipConfiguration() {
		return checkSc();
    }

    /**
     * Returns null when the basic configuration is missing, unlike the neighbouring getters, which
     * supply defaults.
     */
    public ConnectionPolicy getConnectionPolicy() {
        final BSimplifiedBasicClientConfiguration cc = clrw.getCc();
        return cc == null ? null : cc.getCpl();
    }

    /**
     * Gives false when the basic configuration is missing.
     */
    public boolean getInterceptionFlag() {
        boolean res;
        final BSimplifiedBasicClientConfiguration sbcc = clrw.getCc();
        if (sbcc != null) {
            res = sbcc.isEci();
        } else {
            res = false;
        }
        return res;
    }

    /**
     * The voicemail number and the flags below live only in the attribute map, and each flag
     * follows the exact "true" rule.
     */
    public String getVoiceMailPhoneNumber() {
        return clrw.getAttribute(MWI_PHONE_NUMBER);
    }

    public void setVoiceMailPhoneNumber(String phoneNumber) {
        clrw.setAttribute(MWI_PHONE_NUMBER, phoneNumber);
    }

    public boolean mwiEnale() {
        final String enable = clrw.getAttribute(MWI_ENABLE);
        return "true".equals(enable);
    }

    public void setMwiEnale(boolean enable) {
        clrw.setAttribute(MWI_ENABLE, String.valueOf(enable));
    }

    public boolean codecOrderEnale() {
        final String enable = clrw.getAttribute(CODEC_ORDER_ENABLE);
        return "true".equals(enable);
    }

    public void setCodecOrderEnale(boolean enable) {
        clrw.setAttribute(CODEC_ORDER_ENABLE, String.valueOf(enable));
    }

    /**
     * Same rule: only a stored "true" enables it, and the setter writes String.valueOf(enable).
     */
    public boolean xmppTLSEnale(){
        final String enable = clrw.getAttribute(XMPP_TLS_ENALBE);
        return "true".equals(enable);
    }

    public void setxmppTLSEnale(boolean enable){
        clrw.setAttribute(XMPP_TLS_ENALBE, String.valueOf(enable));
    }


}
