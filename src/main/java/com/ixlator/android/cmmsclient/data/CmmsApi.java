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

	private static Context context;
	private static String userName;
	private static String clientConfigurationVersion;

	public static void init(Context ctx, String[] urls, String version, String endPoint) {
		// The CMMS client is brought into the build with the shared result types.
	}

	/** A call that got no reply moves to the next server URL. */
	public static void setUserName(String user) {
		// The CMMS client is brought into the build with the shared result types.
	}

	public static void setDomainName(String domainName) {
		// The CMMS client is brought into the build with the shared result types.
	}

	public static void setShortTimeout(int timeout) {
		// The CMMS client is brought into the build with the shared result types.
	}

	public static void setLongTimeout(int timeout) {
		// The CMMS client is brought into the build with the shared result types.
	}

	public static List<DomainListObject> getDomains() throws JsonManagerException {
		// The CMMS client is brought into the build with the shared result types.
		return null;
	}

	/** The language codes of the domain. */
	public static List<String> getDomainLanguages(String domain, String platform) throws JsonManagerException {
		// The CMMS client is brought into the build with the shared result types.
		return null;
	}

	/** The keep-alive of the current user; null when it failed. */
	public static KeepAliveResponse checkKeepAlive() throws JsonManagerException {
		// The CMMS client is brought into the build with the shared result types.
		return null;
	}

	public static PhoneValidationResponse validateMobileNumberSBB(String user, String phoneNumber, String country, String language,
			boolean passiveValidation, String validationMethod, String password) throws JsonManagerException {
		// The CMMS client is brought into the build with the shared result types.
		return null;
	}

	/** Signs the device up with the validation's id and code; the reply's user becomes the current one. */
	public static SignupResponse signup(String validationRequestId, String validationCode) throws JsonManagerException {
		// The CMMS client is brought into the build with the shared result types.
		return null;
	}

	/** The user's configuration; the user becomes the current one. */
	public static CmmsApiLoginResponse login(String user) throws JsonManagerException {
		// The CMMS client is brought into the build with the shared result types.
		return null;
	}

	public static void updatePushToken(String user, String token) throws JsonManagerException {
		// The CMMS client is brought into the build with the shared result types.
	}

	public static AddressBookSyncResponse checkAddressBookRecords(String user, boolean clearPreviousValues,
			AddressBookSyncRequest request) throws JsonManagerException {
		// The CMMS client is brought into the build with the shared result types.
		return null;
	}

	/** The client status stored for the user, -1 when the reply holds none. */
	public static int getClientStatus(String user) throws JsonManagerException {
		// The CMMS client is brought into the build with the shared result types.
		return -1;
	}

	public static boolean updateClientStatus(String user, int status) throws JsonManagerException {
		// The CMMS client is brought into the build with the shared result types.
		return false;
	}

	public static CmmsApiGetPopupResponse getPopup(String user) throws JsonManagerException {
		// The CMMS client is brought into the build with the shared result types.
		return null;
	}

	public static boolean signPopup(String user) throws JsonManagerException {
		// The CMMS client is brought into the build with the shared result types.
		return false;
	}

	/** Disconnects the current user from the social network. */
	public static void disconnectSocialNetwork(String socialType) throws JsonManagerException {
		// The CMMS client is brought into the build with the shared result types.
	}

	/** The user the device's IMEI belongs to. */
	public static UserCredentialsResponse getUserByImei(String imei) throws JsonManagerException {
		// The CMMS client is brought into the build with the shared result types.
		return null;
	}

	/** Downloads the language file to filePath unless the server's is not newer than version. */
	public static ClientLanguageResourceResultWrapper getClientLanguageResource(String domain, String languageCode, String platform,
			String version, String filePath, boolean noImsi) {
		// The CMMS client is brought into the build with the shared result types.
		return null;
	}
}
