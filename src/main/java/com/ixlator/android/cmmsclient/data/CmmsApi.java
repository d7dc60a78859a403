package com.ixlator.android.cmmsclient.data;

import android.content.Context;

import com.ixlator.android.cmmsclient.api.ClientLanguageResourceResultWrapper;
import com.ixlator.android.cmmsclient.api.CmmsApiGetPopupResponse;
import com.ixlator.android.cmmsclient.api.CmmsApiLoginResponse;
import com.ixlator.android.cmmsclient.util.Log;

import java.util.List;

/**
 * The program's static entry to the CMMS server (over CmmsManager). init gives it the server's
 * URLs (one is picked at random; after a call gets no reply the next one is used), the version
 * and the end point. It keeps the user (set by setUserName, login and signup) and the
 * configuration version of the last login, which checkKeepAlive sends.
 */
public class CmmsApi {

	private static final String TAG = "CmmsApi";

	/**
	 * Static, so the whole process shares one context, one user and one configuration version.
	 */
	private static Context context;
	private static String userName;
	private static String clientConfigurationVersion;

	/**
	 * Must run before any other call, since manager() needs the context.
	 */
	public static void init(Context ctx, String[] urls, String version, String endPoint) {
		context = ctx;
		CmmsManagerInterface manager = manager();
		manager.setUrls(urls);
		// Null makes the manager pick a base URL from urls anew.
		manager.setBaseUrl(null);
		manager.setbaseUrlVersion(version);
		manager.setEndPoint(endPoint);
	}

	private static CmmsManagerInterface manager() {
		// Always the instance for noImsi false. Only getClientLanguageResource asks for another.
		return CmmsManager.getInstance(context, false);
	}

	/** A call that got no reply moves to the next server URL. */
	private static JsonManagerException failed(JsonManagerException e) {
		// Status 0 also comes with an unreadable reply, since the cause constructor leaves it at
		// 0. A garbled reply therefore moves to the next URL too.
		if (e.getStatusCode() == 0) {
			manager().setBaseUrl(null);
		}
		return e;
	}

	public static void setUserName(String user) {
		userName = user;
	}

	public static void setDomainName(String domainName) {
		manager().setDomainName(domainName);
	}

	public static void setShortTimeout(int timeout) {
		manager().setShortTimeout(timeout);
	}

	public static void setLongTimeout(int timeout) {
		manager().setLongTimeout(timeout);
	}

	public static List<DomainListObject> getDomains() throws JsonManagerException {
		try {
			return manager().getDomains().getDomains();
		} catch (JsonManagerException e) {
			throw failed(e);
		}
	}

	/** The language codes of the domain. */
	public static List<String> getDomainLanguages(String domain, String platform) throws JsonManagerException {
		try {
			return manager().getDomainLanguages(domain, platform).getLanguages();
		} catch (JsonManagerException e) {
			throw failed(e);
		}
	}

	/** The keep-alive of the current user; null when it failed. */
	public static KeepAliveResponse checkKeepAlive() throws JsonManagerException {
		try {
			// The version is null until the first successful login.
			return manager().checkKeepAlive(userName, new MobileDeviceParams(context), clientConfigurationVersion);
		} catch (JsonManagerException e) {
			// Every failure ends in null here, but a lost connection still moves to the next
			// server URL.
			failed(e);
		} catch (Exception e) {
			Log.e(TAG, "checkKeepAlive", e);
		}
		return null;
	}

	public static PhoneValidationResponse validateMobileNumberSBB(String user, String phoneNumber, String country, String language,
			boolean passiveValidation, String validationMethod, String password) throws JsonManagerException {
		try {
			return manager().validateMobileNumberSBB(user, phoneNumber, country, language, passiveValidation, validationMethod, password);
		} catch (JsonManagerException e) {
			throw failed(e);
		}
	}

	/** Signs the device up with the validation's id and code; the reply's user becomes the current one. */
	public static SignupResponse signup(String validationRequestId, String validationCode) throws JsonManagerException {
		try {
			SignupResponse res = manager().signup(validationRequestId, validationCode, new MobileDeviceParams(context));
			// Changed only on success; a failed signup keeps the previous user.
			userName = res.getUserName();
			return res;
		} catch (JsonManagerException e) {
			throw failed(e);
		}
	}

	/** The user's configuration; the user becomes the current one. */
	public static CmmsApiLoginResponse login(String user) throws JsonManagerException {
		try {
			LoginResponse res = manager().login(user, new MobileDeviceParams(context));
			userName = user;
			// This version is sent with each later checkKeepAlive.
			clientConfigurationVersion = res.getConfigurationVersion();
			return res;
		} catch (JsonManagerException e) {
			throw failed(e);
		}
	}

	public static void updatePushToken(String user, String token) throws JsonManagerException {
		try {
			manager().updatePushToken(user, token);
		} catch (JsonManagerException e) {
			throw failed(e);
		}
	}

	public static AddressBookSyncResponse checkAddressBookRecords(String user, boolean clearPreviousValues,
			AddressBookSyncRequest request) throws JsonManagerException {
		try {
			return manager().checkAddressBookRecords(user, clearPreviousValues, request);
		} catch (JsonManagerException e) {
			throw failed(e);
		}
	}

	/** The client status stored for the user, -1 when the reply holds none. */
	public static int getClientStatus(String user) throws JsonManagerException {
		try {
			return manager().getClientStatus(user);
		} catch (JsonManagerException e) {
			throw failed(e);
		}
	}

	public static boolean updateClientStatus(String user, int status) throws JsonManagerException {
		try {
			return manager().updateClientStatus(user, status);
		} catch (JsonManagerException e) {
			throw failed(e);
		}
	}

	public static CmmsApiGetPopupResponse getPopup(String user) throws JsonManagerException {
		try {
			return manager().getPopup(user);
		} catch (JsonManagerException e) {
			throw failed(e);
		}
	}

	public static boolean signPopup(String user) throws JsonManagerException {
		try {
			return manager().signPopup(user);
		} catch (JsonManagerException e) {
			throw failed(e);
		}
	}

	/** Disconnects the current user from the social network. */
	public static void disconnectSocialNetwork(String socialType) throws JsonManagerException {
		try {
			// Uses the current user, which is null until setUserName, login or signup has run.
			manager().disconnectSocialNetwork(userName, socialType);
		} catch (JsonManagerException e) {
			throw failed(e);
		}
	}

	/** The user the device's IMEI belongs to. */
	public static UserCredentialsResponse getUserByImei(String imei) throws JsonManagerException {
		try {
			return manager().getUserCredentials(imei);
		} catch (JsonManagerException e) {
			throw failed(e);
		} catch (org.json.JSONException e) {
			// Wrapped here without going through failed, so the server URL is kept.
			throw new JsonManagerException("getUserByImei reply", e);
		}
	}

	/** Downloads the language file to filePath unless the server's is not newer than version. */
	public static ClientLanguageResourceResultWrapper getClientLanguageResource(String domain, String languageCode, String platform,
			String version, String filePath, boolean noImsi) {
		// Goes through the instance for noImsi rather than manager(). Failures come back in the
		// wrapper, not as exceptions, and never move to another server URL.
		return CmmsManager.getInstance(context, noImsi).getClientLanguageResource(domain, languageCode, platform, version, filePath);
	}
}
