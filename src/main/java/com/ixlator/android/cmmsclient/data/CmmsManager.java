/*
 * Talks to a remote JSON web service: each operation builds a URL from baseUrl, baseUrlVersion,
 * endPoint and usually a userName and this device's id, sends it through the inherited
 * performHttpGet, performHttpPut, performHttpPost or performHttpDelete helpers, and wraps the JSON
 * reply in a typed response object. One shared instance comes from getInstance, and the setters
 * change fields that every later call reads, so configuration must be in place before any request.
 * getDomains, getDomainLanguages and both validateMobileNumber variants copy
 * validationRequestCookieTmp into validationRequestCookieSaved after a successful parse, and
 * signup sends that saved value with its POST. getClientLanguageResource uses its own HttpClient
 * and streams the reply into a file.
 */
package com.ixlator.android.cmmsclient.data;

import android.content.Context;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.ixlator.android.cmmsclient.api.ClientLanguageResourceResultWrapper;
import com.ixlator.android.cmmsclient.api.CmmsApiGetPopupResponse;
import com.ixlator.android.cmmsclient.api.LanguageResourceFailureReason;
import com.ixlator.android.cmmsclient.util.Log;
import com.oblezo.ws.hostlynx.services.integration.client.v2.CallInfoResultWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import java.util.HashMap;
import java.util.Random;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Package-private implementation of CmmsManagerInterface, reached only through getInstance because
 * its constructor is private.
 */
class CmmsManager extends BaseJsonManager implements CmmsManagerInterface {

	private static final String TAG = "CmmsManager";
	/**
	 * Shared instance created lazily by getInstance; it keeps the settings of the first call for
	 * the life of the process.
	 */
	private static CmmsManagerInterface ourInstance;
	/**
	 * Path segment placed after baseUrlVersion in every service URL; replaced through setEndPoint.
	 */
	private String endPoint = "Paltel";
	/**
	 * Built once in the constructor and embedded in most request paths, so the server sees the
	 * same id for every call from this instance.
	 */
	private final String deviceId;

	/**
	 * Passed as the timeout argument for quick calls; longTimeout is used for calls such as
	 * signup, balance, address book and social contacts.
	 */
	public int shortTimeout = 5000;
	public int longTimeout = 20000;
	
	/**
	 * Index into urls of the last base URL handed out; -1 means none has been chosen yet, which
	 * makes getNextUrl pick a random start.
	 */
	public int urlPosition = -1;
	/**
	 * Candidate base URLs read by getNextUrl; must be set through setUrls before setBaseUrl is
	 * called with null.
	 */
	private String[] urls;
	private Random random = new Random();
	

	
	/**
	 * Only getInstance calls this, so the context and noImsi of the first getInstance call decide
	 * deviceId for good.
	 */
	private CmmsManager(final Context context, boolean noImsi) {
		super(context);
        TelephonyManager telephonyManager = 
        		((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)); 
        // getSubscriberId returns the SIM subscriber id and may return null, for example when no
        // SIM is present.
        String imsi = telephonyManager.getSubscriberId(); 
        // A null subscriber id is treated like noImsi so the concatenation below doesn't add the
        // text "null".
        if (noImsi || imsi == null)
        {
        	imsi = "";
        }
        // The id is the device id followed by the subscriber id when one is used; with noImsi it
        // is the device id alone.
        this.deviceId = telephonyManager.getDeviceId() + imsi;
	}
	
	
	
	/**
	 * Picks the base URL to use when setBaseUrl gets null: a random start on the first call, then
	 * strict round robin. With three urls and urlPosition 2, the next call yields (2 + 1) % 3 = 0,
	 * so the list wraps around.
	 */
	private String getNextUrl()
	{
		Log.d(TAG, "urls length: "+ urls.length);
		if (urlPosition == -1)
		{
			
			// nextInt(n) yields 0 to n-1, so the array must be non-empty; Random.nextInt rejects a
			// bound of zero.
			urlPosition = random.nextInt(urls.length);
		}
		else
		{
			urlPosition = ((urlPosition + 1) % urls.length);
		}
		Log.d(TAG, "urlPosition: "+ urlPosition);
		return urls[urlPosition];
	}



	@Override
	public void setUrls(String[] urls) {
		// The array is stored as given, and urlPosition is kept, so a shorter new list is only
		// brought back in range by the modulo on the next rotation.
		this.urls = urls;		
	}


	@Override
	public void setbaseUrlVersion(String baseUrlVersion) {
		// Writes the inherited field that forms the second path segment of nearly every URL built
		// below.
		super.baseUrlVersion = baseUrlVersion;
		Log.d(TAG, "setbaseUrlVersion " + baseUrlVersion);
	}


	@Override
	public void setDomainName(String domainName) {
		// A null domainName makes addDomainNameToUrl leave URLs unchanged, so setting null turns
		// the domainName query parameter off.
		super.domainName = domainName;
		Log.d(TAG, "domainName " + domainName);
	}

	@Override
	public void setBaseUrl(String baseUrl) {
		
		// A null argument advances to the next entry of urls, so each call with null moves one
		// step through the list.
		if (baseUrl == null)
		{
			super.setBaseUrl(getNextUrl());	
		}
		else
		{
			super.setBaseUrl(baseUrl);
		}
	}


	@Override
	public void setEndPoint(String endPoint) {
		this.endPoint = endPoint;
	}
	
	
	@Override
	public void setShortTimeout(int shortTimeout) {
		this.shortTimeout = shortTimeout;
		
	}

	@Override
	public int getShortTimeout() {
		return shortTimeout;
	}

	@Override
	public void setLongTimeout(int longTimeout) {
		this.longTimeout = longTimeout;
		
	}

	@Override
	public int getLongTimeout() {
		return longTimeout;
	}



	/**
	 * The null check runs on every call, even when the instance already exists and the context
	 * would not be used. The noImsi flag only matters on the first call.
	 */
	static CmmsManagerInterface getInstance(Context context, boolean noImsi)
	{
		if (context == null)
		{
			throw new IllegalArgumentException("Must specify a not-null Android Context!");
		}
		
		if (ourInstance == null)
		{
			ourInstance = new CmmsManager(context, noImsi);
		}
		
		return ourInstance;
	}


	@Override
	public DomainListResponse getDomains() throws JsonManagerException {
		Log.d(TAG, "--->>> Performing getDomains() CMMS API");

		// The trailing "?" is left even though no query parameters follow, and this URL gets no
		// domainName parameter.
		String url = baseUrl + "/" + baseUrlVersion + "/" + endPoint + "/getDomains?";

		JSONObject json = (JSONObject) performHttpGet(url, null, shortTimeout);

		DomainListResponse res = null;

		try {
			res = new DomainListResponse(json);
		} catch (JSONException e) {
			throw new JsonManagerException("Exception in getDomains execution", e);
		}
		
		// Saved only after the reply parsed; a JSONException leaves the previously saved cookie in
		// place for signup.
		validationRequestCookieSaved = validationRequestCookieTmp;
		return res;
	}

	@Override
	public DomainLanguagesResponse getDomainLanguages(String domain, String platform) throws JsonManagerException {
		Log.d(TAG, "--->>> Performing getDomainLanguages() CMMS API");

		// domain and platform are concatenated without encoding, and this call does not add
		// domainName.
		String url = baseUrl + "/" + baseUrlVersion + "/" + endPoint + "/getDomainLanguages?domainName="+ domain + "&platform=" + platform;

		JSONObject json = (JSONObject) performHttpGet(url, null, shortTimeout);

		DomainLanguagesResponse res = null;

		try {
			res = new DomainLanguagesResponse(json);
		} catch (JSONException e) {
			throw new JsonManagerException("Exception in getDomainLanguages execution", e);
		}
		
		validationRequestCookieSaved = validationRequestCookieTmp;
		return res;
	}

	@Override
	public KeepAliveResponse checkKeepAlive(String userName, MobileDeviceParams mdp, String clientConfigurationVersion) throws JsonManagerException {
		Log.d(TAG, "--->>> Performing login() CMMS API");

		String url = baseUrl + "/" + baseUrlVersion + "/" + endPoint + "/" + userName + "/" + deviceId + "/keepAlive";
		// The URL already holds "?", so addDomainNameToUrl appends "&domainName=..." directly
		// after this parameter.
		url += "?clientConfigurationVersion=" + clientConfigurationVersion;	
		url = addDomainNameToUrl(url);


		HttpResponse response = performHttpPut(mdp, url, shortTimeout);

		HttpEntity entity = response.getEntity();

		KeepAliveResponse res = null;

		if (entity != null) {

			try {
				InputStream instream = entity.getContent();
				String body = convertStreamToString(instream);
				Log.i(TAG, "PUT response was:\n" + body);

				JSONObject json = new JSONObject(body);

				instream.close();

				try {
					res = new KeepAliveResponse(json);
				} catch(JSONException e) {
					throw new JsonManagerException("Exception in LoginResponse parsing", e);
				}
			} catch(Throwable t) {
				throw new JsonManagerException("login response error", t);
			}
		}

		return res;
	}


	@Override
	public PhoneValidationResponse validateMobileNumber(
			String userName, 
			String phoneNumber, 
			String country,
			String language,
			boolean passiveValidation,
			String validationMethod, 
			String mobilePhoneNumber,
			String emailAddress,
			String passKey) throws JsonManagerException {
		Log.d(TAG, "--->>> Performing validateMobileNumber() CMMS API");

		// Only emailAddress and passKey go through Uri.encode; phone number, country, language and
		// mobilePhoneNumber are sent as given, so they must not contain query-reserved characters.
		String url = baseUrl + "/" + baseUrlVersion + "/" + endPoint + "/" + userName + "/" + deviceId + "/validateMobileNumber?phoneNumber="+ phoneNumber + "&country=" + country + "&language=" + language + "&passiveValidation=" + passiveValidation;
		// validationMethod is optional; when null the parameter is omitted.
		if (validationMethod != null)
			url += "&validationMethod="+validationMethod;
		url += "&mobilePhoneNumber="+mobilePhoneNumber+"&emailAddress="+Uri.encode(emailAddress)+"&passKey="+Uri.encode(passKey);
		url = addDomainNameToUrl(url);

		JSONObject json = (JSONObject) performHttpGet(url, null, shortTimeout);

		PhoneValidationResponse res = null;

		try {
			res = new PhoneValidationResponse(json);
		} catch (JSONException e) {
			throw new JsonManagerException("Exception in validateMobileNumber execution", e);
		}
		
		// This is the cookie signup later sends, so signup must follow a successful validation
		// call on the same instance.
		validationRequestCookieSaved = validationRequestCookieTmp;
		return res;
	}

	@Override
	public PhoneValidationResponse validateMobileNumberSBB(
			String userName, 
			String phoneNumber, 
			String country,
			String language,
			boolean passiveValidation,
			String validationMethod, 
			String passKey) throws JsonManagerException {
		Log.d(TAG, "--->>> Performing validateMobileNumber() CMMS API");

		String url = baseUrl + "/" + baseUrlVersion + "/" + endPoint + "/" + userName + "/" + deviceId + "/validateMobileNumberSbb?phoneNumber="+ phoneNumber
				+ "&country=" + country + "&language=" + language + "&passiveValidation=" + passiveValidation;
		if (validationMethod != null)
			url += "&validationMethod="+validationMethod;
		url += "&password="+Uri.encode(passKey);
		url = addDomainNameToUrl(url);

		JSONObject json = (JSONObject) performHttpGet(url, null, shortTimeout);

		PhoneValidationResponse res = null;

		try {
			res = new PhoneValidationResponse(json);
		} catch (JSONException e) {
			throw new JsonManagerException("Exception in validateMobileNumber execution", e);
		}
		
		validationRequestCookieSaved = validationRequestCookieTmp;
		return res;
	}

	@Override
	public SignupResponse signup(String validationRequestId, String validationCode, MobileDeviceParams mdp) throws JsonManagerException {
		Log.d(TAG, "--->>> Performing signup() CMMS API");

		String url = baseUrl + "/" + baseUrlVersion + "/" + endPoint + "/-/" + deviceId + "/?validationRequestId=" + validationRequestId + "&validationCode=" + validationCode;
		url = addDomainNameToUrl(url);

		HttpResponse response = performHttpPost(mdp, url, longTimeout, validationRequestCookieSaved);

		HttpEntity entity = response.getEntity();

		SignupResponse res = null;

		if (entity != null) {

			try {
				InputStream instream = entity.getContent();
				String body = convertStreamToString(instream);
				Log.i(TAG, "POST response was:\n" + body);

				JSONObject json = new JSONObject(body);

				instream.close();

				try {
					res = new SignupResponse(json);
				} catch(JSONException e) {
					throw new JsonManagerException("Exception in SignupResponse parsing", e);
				}
			} catch(Throwable t) {
				throw new JsonManagerException("signup response error", t);
			}

		}

		return res;
	}
	
	/**
	 * Logs a long string in 4000-character pieces by recursing on the rest. A 9000-character body
	 * logs 4000, 4000 and then 1000 characters.
	 */
	private void printLongMsg(String msg)
	{
		if (msg.length() > 4000)
		{
			Log.d(TAG, "" + msg.substring(0, 4000));
			printLongMsg(msg.substring(4000));			
		}
		else
		{
			Log.d(TAG, "" + msg);			
		}		
	}

	@Override
	public LoginResponse login(String userName, MobileDeviceParams mdp) throws JsonManagerException {
		Log.d(TAG, "--->>> Performing login() CMMS API");

		String url = baseUrl + "/" + baseUrlVersion + "/" + endPoint + "/" + userName + "/" + deviceId + "/login";
		// Passes "?" explicitly, giving ".../login?&domainName=name" when domainName is set.
		url = addDomainNameToUrl(url, "?");

		HttpResponse response = performHttpPut(mdp, url, shortTimeout);

		HttpEntity entity = response.getEntity();

		LoginResponse res = null;

		if (entity != null) {

			try {
				InputStream instream = entity.getContent();
				String body = convertStreamToString(instream);
				// The body goes through printLongMsg instead of this line, since a login reply can
				// be larger than one log entry.
				Log.i(TAG, "PUT response was:\n");
				printLongMsg(body);

				JSONObject json = new JSONObject(body);

				instream.close();

				try {
					res = new LoginResponse(json);
				} catch(JSONException e) {
					throw new JsonManagerException("Exception in LoginResponse parsing", e);
				}
			} catch(Throwable t) {
				throw new JsonManagerException("login response error", t);
			}
		}

		return res;
	}

	@Override
	public void updatePushToken(String userName, String token) throws JsonManagerException {
		Log.d(TAG, "--->>> Performing updatePushToken() CMMS API");

		// The token is appended unencoded, so addDomainNameToUrl sees "?" and joins domainName
		// with "&".
		String url = baseUrl + "/" + baseUrlVersion + "/" + endPoint + "/" + userName + "/" + deviceId + "/push?token=" + token;
		url = addDomainNameToUrl(url);


		// The cast selects the String-bodied performHttpPut overload, sending the PUT with no
		// body.
		HttpResponse response = performHttpPut((String) null, url, shortTimeout);

		HttpEntity entity = response.getEntity();

		if (entity != null) {

			try {
				InputStream instream = entity.getContent();
				String body = convertStreamToString(instream);
				Log.i(TAG, "PUT response was:\n" + body);

				instream.close();
			} catch(Throwable t) {
				throw new JsonManagerException("updatePushToken error", t);
			}
		}
	}

	@Override
	public AddressBookSyncResponse checkAddressBookRecords(String userName, boolean clearPreviousValues, AddressBookSyncRequest addressBookSyncRequest) throws JsonManagerException {
		Log.d(TAG, "--->>> Performing checkAddressBookRecords() CMMS API");

		// clearPreviousValues is written as "true" or "false" by string concatenation.
		String url = baseUrl + "/" + baseUrlVersion + "/" + endPoint + "/" +userName + "/" + deviceId + "/addressBook?clearPreviousValues=" + clearPreviousValues;		
		url = addDomainNameToUrl(url);

		HttpResponse response = performHttpPost(addressBookSyncRequest, url, longTimeout);

		HttpEntity entity = response.getEntity();

		AddressBookSyncResponse res = null;

		if (entity != null) {

			try {
				InputStream instream = entity.getContent();
				String body = convertStreamToString(instream);
				Log.i(TAG, "POST response was:\n" + body);

				JSONObject json = new JSONObject(body);

				instream.close();

				try {
					res = new AddressBookSyncResponse(json);
				} catch(JSONException e) {
					throw new JsonManagerException("Exception in AddressBookSyncResponse parsing", e);
				}
			} catch(Throwable t) {
				throw new JsonManagerException("AddressBookSync response error", t);
			}

		}

		return res;
	}

	@Override
	public void savePreferences(String userName, SavePreferencesRequest savePreferencesRequest) throws JsonManagerException {
		Log.d(TAG, "--->>> Performing savePreferences() CMMS API");

		String url = baseUrl + "/" + baseUrlVersion + "/" + endPoint + "/" +userName + "/" + deviceId + "/preferences";
		url = addDomainNameToUrl(url);

		HttpResponse response = performHttpPost(savePreferencesRequest, url, shortTimeout);

		HttpEntity entity = response.getEntity();

		if(entity != null) {
			try {
				InputStream instream = entity.getContent();
				String body = convertStreamToString(instream);
				Log.i(TAG, "POST response was:\n" + body);

				instream.close();
			} catch(Throwable t) {
				throw new JsonManagerException("savePreferences error", t);
			}
		}
	}

	@Override
	public BalanceInformation getBalance(String userName) throws JsonManagerException {
		Log.d(TAG, "--->>> Performing getBalance() CMMS API");
		
		String url = baseUrl + "/" + baseUrlVersion + "/" + endPoint + "/" + userName + "/" + deviceId + "/balance";
		// Same explicit "?" as login, because this path has no query string of its own.
		url = addDomainNameToUrl(url, "?");
		
		JSONObject json = (JSONObject) performHttpGet(url, null, longTimeout);
		
		try {
			// A null json from performHttpGet reaches the constructor as is; only JSONException is
			// translated here.
			BalanceInformation res = new BalanceInformation(json);
			return res;
		} catch (JSONException e) {
			throw new JsonManagerException("Exception in getBalance execution", e);
		}
	}

	@Override
	public void connectSocialNetwork(String userName, String socialType, String accessToken) throws JsonManagerException {
		Log.d(TAG, "--->>> Performing connectSocialNetwork() CMMS API");

		String url = baseUrl + "/" + baseUrlVersion + "/" + endPoint + "/" +userName + "/" + deviceId + "/social/" + socialType + "?accessToken=" + accessToken;
		url = addDomainNameToUrl(url);

		// The String cast with a null body picks the overload that also takes a fourth argument,
		// here null.
		HttpResponse response = performHttpPost((String) null, url, longTimeout, null);

		HttpEntity entity = response.getEntity();

		if(entity != null) {
			try {
				InputStream instream = entity.getContent();
				String body = convertStreamToString(instream);
				Log.i(TAG, "POST response was:\n" + body);

				instream.close();
			} catch(Throwable t) {
				throw new JsonManagerException("connectSocialNetwork response error", t);
			}
		}
	}

	@Override
	public void disconnectSocialNetwork(String userName, String socialType) throws JsonManagerException {
		Log.d(TAG, "--->>> Performing disconnectSocialNetwork() CMMS API");

		String url = baseUrl + "/" + baseUrlVersion + "/" + endPoint + "/" +userName + "/" + deviceId + "/social/" + socialType;
		url = addDomainNameToUrl(url);

		// The reply of the DELETE is not examined; errors surface only as exceptions from
		// performHttpDelete.
		performHttpDelete(url, shortTimeout);
	}

	@Override
	public SocialIdentity getSocialIdentity(String userName, String socialType) throws JsonManagerException {
		Log.d(TAG, "--->>> Performing getSocialIdentity() CMMS API");

		String url = baseUrl + "/" + baseUrlVersion + "/" + endPoint + "/" +userName + "/" + deviceId + "/social/" + socialType;
		url = addDomainNameToUrl(url);

		JSONObject json = (JSONObject) performHttpGet(url, null, shortTimeout);

		try {
			SocialIdentity res = new SocialIdentity(json);
			return res;
		} catch (JSONException e) {
			throw new JsonManagerException("Exception in getSocialIdentity execution", e);
		}
	}

	@Override
	public SocialContactsResponse getSocialContacts(String userName, String socialType, String queryType) throws JsonManagerException {
		Log.d(TAG, "--->>> Performing getSocialContacts() CMMS API");

		String url = baseUrl + "/" + baseUrlVersion + "/" + endPoint + "/" + userName + "/" + deviceId + "/social/" + socialType + "/contacts?queryType=" + queryType;
		url = addDomainNameToUrl(url);

		JSONObject json = (JSONObject) performHttpGet(url, null, longTimeout);

		try {
			SocialContactsResponse res = new SocialContactsResponse(json);
			return res;
		} catch (JSONException e) {
			throw new JsonManagerException("Exception in validateMobileNumber execution", e);
		}
	}

	@Override
	public SocialContactsResponse getSocialContactsPaging(String userName, String socialType,
			String queryType, int pageNumber, int numberOfItemsPerPage)
					throws JsonManagerException {

		Log.d(TAG, "--->>> Performing getSocialContactsPaging() CMMS API");

		// pageNumber and numberOfItemsPerPage are written as decimal text; their base and valid
		// range are up to the server.
		String url = baseUrl + "/" + baseUrlVersion + "/" + endPoint + "/" + userName + "/" + deviceId + "/social/" + socialType + "/contactsPages?queryType=" + queryType + "&pageNumber=" + pageNumber + "&numberOfItemsPerPage=" + numberOfItemsPerPage;
		url = addDomainNameToUrl(url);

		JSONObject json = (JSONObject) performHttpGet(url, null, longTimeout);

		try {
			SocialContactsResponse res = new SocialContactsResponse(json);
			return res;
		} catch (JSONException e) {
			throw new JsonManagerException("Exception in validateMobileNumber execution", e);
		}
	}


	@Override
	public void saveSocialPrivacySettings(String userName, String socialType, SocialPrivacySettings socialPrivacySettings) throws JsonManagerException {
		Log.d(TAG, "--->>> Performing saveSocialPrivacySettings() CMMS API");

		String url = baseUrl + "/" + baseUrlVersion + "/" + endPoint + "/" +userName + "/" + deviceId + "/social/" + socialType + "/privacy/settings";
		url = addDomainNameToUrl(url);

		HttpResponse response = performHttpPost(socialPrivacySettings, url, shortTimeout);

		HttpEntity entity = response.getEntity();

		if (entity != null) {

			try {
				InputStream instream = entity.getContent();
				String responseBody = convertStreamToString(instream);
				Log.i(TAG, "POST response was:\n" + responseBody);

			} catch(Throwable t) {
				throw new JsonManagerException("saveSocialPrivacySettings error", t);
			}

		}
	}

	@Override
	public void requestPrivacyApproval(String userName, String socialType, String socialId) throws JsonManagerException {
		Log.d(TAG, "--->>> Performing requestPrivacyApproval() CMMS API");

		String url = baseUrl + "/" + baseUrlVersion + "/" + endPoint + "/" +userName + "/" + deviceId + "/social/" + socialType + "/privacy/request/" + socialId;
		url = addDomainNameToUrl(url);

		HttpResponse response = performHttpPost((String) null, url, shortTimeout, null);

		HttpEntity entity = response.getEntity();

		if (entity != null) {

			try {
				InputStream instream = entity.getContent();
				String responseBody = convertStreamToString(instream);
				Log.i(TAG, "POST response was:\n" + responseBody);

			} catch(Throwable t) {
				throw new JsonManagerException("requestPrivacyApproval error", t);
			}

		}
	}

	@Override
	public void respondPrivacyRequest(String userName, String socialType, String socialId, String approvalStatus)	throws JsonManagerException {
		Log.d(TAG, "--->>> Performing respondPrivacyRequest() CMMS API");

		String url = baseUrl + "/" + baseUrlVersion + "/" + endPoint + "/" + userName + "/" + deviceId + "/social/" + socialType + "/privacy/request/" + socialId;
		url = addDomainNameToUrl(url);

		// approvalStatus is wrapped in a PrivacyRequestApproval and sent as the PUT body to the
		// same path requestPrivacyApproval POSTs to.
		PrivacyRequestApproval privacyRequestApproval = new PrivacyRequestApproval(approvalStatus);

		HttpResponse response = performHttpPut(privacyRequestApproval, url, shortTimeout);

		HttpEntity entity = response.getEntity();

		if (entity != null) {

			try {
				InputStream instream = entity.getContent();
				String body = convertStreamToString(instream);
				Log.i(TAG, "PUT response was:\n" + body);

				instream.close();
			} catch(Throwable t) {
				throw new JsonManagerException("respondPrivacyRequest error", t);
			}
		}

	}

	@Override
	public AdditionalIdentity assignAdditionalIdentity(String userName, String validationRequestId,
			String validationCode) throws JsonManagerException {
		Log.d(TAG, "--->>> Performing assignAdditionalIdentity() CMMS API");

		String url = baseUrl + "/" + baseUrlVersion + "/" + endPoint + "/" +userName + "/" + deviceId + "/identity?validationRequestId=" + validationRequestId + "&validationCode=" + validationCode;
		url = addDomainNameToUrl(url);

		HttpResponse response = performHttpPost((String) null, url, longTimeout, null);

		HttpEntity entity = response.getEntity();

		AdditionalIdentity res = null;

		if (entity != null) {

			try {
				InputStream instream = entity.getContent();
				String body = convertStreamToString(instream);
				Log.i(TAG, "POST response was:\n" + body);

				JSONObject json = new JSONObject(body);

				instream.close();

				try {
					res = new AdditionalIdentity(json);
				} catch(JSONException e) {
					throw new JsonManagerException("Exception in AdditionalIdentity parsing", e);
				}
			} catch(Throwable t) {
				throw new JsonManagerException("assignAdditionalIdentity error", t);
			}

		}

		return res;
	}

	@Override
	public void unassignAdditionalIdentity(String userName, long identityId)
			throws JsonManagerException {
		Log.d(TAG, "--->>> Performing unassignAdditionalIdentity() CMMS API");

		// identityId is rendered as a decimal long in the path.
		String url = baseUrl + "/" + baseUrlVersion + "/" + endPoint + "/" +userName + "/" + deviceId + "/identity/" + identityId;
		url = addDomainNameToUrl(url);

		performHttpDelete(url, longTimeout);

	}

	@Override
	public void unassignDevice(String userName) throws JsonManagerException {
		Log.d(TAG, "--->>> Performing unassignDevice() CMMS API");

		// The DELETE targets the userName/deviceId path itself, with no operation segment after
		// it.
		String url = baseUrl + "/" + baseUrlVersion + "/" + endPoint + "/" +userName + "/" + deviceId;
		url = addDomainNameToUrl(url);

		performHttpDelete(url, longTimeout);

	}

	@Override
	public void deactivateService(String userName) throws JsonManagerException {
		Log.d(TAG, "--->>> Performing deactivateService() CMMS API");

		// Unlike the other calls, deviceId travels as a query parameter here, so
		// addDomainNameToUrl adds "&domainName=..." after it.
		String url = baseUrl + "/" + baseUrlVersion + "/" + endPoint + "/" +userName+"?deviceId="+deviceId;
		url = addDomainNameToUrl(url);

		performHttpDelete(url, longTimeout);
	}

	@Override
	public ContactsRanking updateRanking(String userName,
			int currentRanking) throws JsonManagerException {
		Log.d(TAG, "--->>> Performing updateRanking() CMMS API");

		String url = baseUrl + "/" + baseUrlVersion + "/" + endPoint + "/" +userName + "/" + deviceId + "/ranking?currentRanking=" + currentRanking;
		url = addDomainNameToUrl(url);


		HttpResponse response = performHttpPut((String) null, url, longTimeout);

		HttpEntity entity = response.getEntity();
		ContactsRanking res = null;

		if (entity != null) {

			try {
				InputStream instream = entity.getContent();
				String body = convertStreamToString(instream);
				Log.i(TAG, "PUT response was:\n" + body);

				JSONObject json = new JSONObject(body);

				instream.close();

				try {
					res = new ContactsRanking(json);
				} catch(JSONException e) {
					throw new JsonManagerException("Exception in ContactsRanking parsing", e);
				}
			} catch(Throwable t) {
				throw new JsonManagerException("updateRanking error", t);
			}
		}

		return res;
	}

	@Override
	public void performBlackListManipulation(String userName, BlackListManipulationList blackListManipulationRequest)
			throws JsonManagerException {
		Log.d(TAG, "--->>> Performing performBlackListManipulation() CMMS API");

		String url = baseUrl + "/" + baseUrlVersion + "/" + endPoint + "/" +userName + "/" + deviceId + "/blackList";
		url = addDomainNameToUrl(url);

		HttpResponse response = performHttpPut(blackListManipulationRequest, url, shortTimeout);

		HttpEntity entity = response.getEntity();

		if (entity != null) {

			try {
				InputStream instream = entity.getContent();
				String body = convertStreamToString(instream);
				Log.i(TAG, "PUT response was:\n" + body);

				instream.close();
			} catch(Throwable t) {
				throw new JsonManagerException("performBlackListManipulation error", t);
			}
		}
	}

	@Override
	public BlackListManipulationList getBlackListStatus(String userName)
			throws JsonManagerException {
		Log.d(TAG, "--->>> Performing getBlackListStatus() CMMS API");

		String url = baseUrl + "/" + baseUrlVersion + "/" + endPoint + "/" +userName + "/" + deviceId + "/blackList";
		url = addDomainNameToUrl(url);

		JSONObject json = (JSONObject) performHttpGet(url, null, shortTimeout);

		// Catches Throwable, so a null json or any constructor failure is wrapped, not only
		// JSONException.
		try {
			BlackListManipulationList res = new BlackListManipulationList(json);
			return res;
		} catch (Throwable t) {
			throw new JsonManagerException("Exception in getBlackListStatus execution", t);
		}
	}

	@Override
	public void socialStatusUpdate(String userName,
			String socialType, String body, String target, String targetSocialId)
					throws JsonManagerException {
		Log.d(TAG, "--->>> Performing socialStatusUpdate() CMMS API");

		String url = baseUrl + "/" + baseUrlVersion + "/" + endPoint + "/" +userName + "/" + deviceId + "/social/" + socialType + "/status";
		url = addDomainNameToUrl(url);

		// The three text values travel in the POST body, not in the URL, so they need no encoding
		// here.
		SocialStatusUpdateRequest socialStatusUpdateRequest = new SocialStatusUpdateRequest(body, target, targetSocialId);

		HttpResponse response = performHttpPost(socialStatusUpdateRequest, url, longTimeout);

		HttpEntity entity = response.getEntity();

		if (entity != null) {

			try {
				InputStream instream = entity.getContent();
				String responseBody = convertStreamToString(instream);
				Log.i(TAG, "POST response was:\n" + responseBody);

			} catch(Throwable t) {
				throw new JsonManagerException("socialStatusUpdate error", t);
			}

		}

	}

	@Override
	public ClientLanguageResourceResultWrapper getClientLanguageResource(
			String domain, String languageCode, String platform, String version, String filePath) {
		String url = baseUrl + "/ClientLanguageResourceServlet?domain="
				+ domain + "&languageCode=" + languageCode + "&platform="
				+ platform + "&version=" + version;

		if (languageCode != null && languageCode.equalsIgnoreCase("iw")) {

		}

		HttpParams httpParams = new BasicHttpParams();
		// HttpConnectionParams takes milliseconds, so connecting may take up to ten seconds; the
		// shortTimeout and longTimeout fields are not used here.
		int timeoutConnection = 10000;
		HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
		ClientLanguageResourceResultWrapper result = new ClientLanguageResourceResultWrapper();
		ClientConnectionManager ccm = null;

		try {

			// Registers plain http on port 80 and https on port 443 so the dedicated client can
			// handle either scheme in baseUrl.
			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
			// Set the hostname verifier
			sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
			registry.register(new Scheme("https", sf, 443));

			// A fresh connection manager per call; it is shut down on both the success and the
			// exception path so sockets are released.
			ccm = new ThreadSafeClientConnManager(
					httpParams, registry);

			HttpClient httpclient = new DefaultHttpClient(ccm, httpParams);

			Log.d(TAG, "--->>> GET URL " + url);
			HttpGet request = new HttpGet(url);
			HttpResponse httpResponse = httpclient.execute(request);
			// The file is written only for status 200 with a body; for any other status the old
			// file is left untouched.
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				HttpEntity entity = httpResponse.getEntity();

				if (entity != null) {
					InputStream inputStream = entity.getContent();
					saveInputStream(inputStream, filePath);
					// Header values come from getHttpResponseHeader, which yields "" when a header
					// is missing.
					result.setLanguageVerion(getHttpResponseHeader(
							httpResponse, "X-language-version"));
					result.setLanguageCode(getHttpResponseHeader(httpResponse,
							"X-language-code"));
				}
			}
			// The status code, whether 200 or not, is mapped to a LanguageResourceFailureReason
			// that is stored in the result.
			LanguageResourceFailureReason lrfr = LanguageResourceFailureReason
					.findValue(httpResponse.getStatusLine().getStatusCode());
			// Both NONE and NOT_MODIFIED count as success, so a reply meaning the client already
			// has the current version is not reported as a failure.
			if (lrfr == LanguageResourceFailureReason.NONE
					|| lrfr == LanguageResourceFailureReason.NOT_MODIFIED)
				result.setOperationResult(true);
			result.setFailureReason(lrfr);

			httpclient.getConnectionManager().shutdown();
		} catch (Exception e) {
			Log.e(TAG, "ClientLanguageResourceResultWrapper", e);
			if (ccm != null)
				ccm.shutdown();
		}

		return result;
	}

	/**
	 * Returns the value of the first header whose name matches exactly, case included, or "" when
	 * none matches.
	 */
	private String getHttpResponseHeader(HttpResponse httpResponse,
			String headerName) {
		for (Header header : httpResponse.getAllHeaders()) {
			if (headerName.equals(header.getName())) {
				return header.getValue();
			}
		}
		return "";
	}

	/**
	 * Copies the stream into filePath in 1024-byte chunks until read returns -1, closing the input
	 * once it is drained. IOExceptions are printed and rethrown to the caller.
	 */
	private void saveInputStream(InputStream inputStream, String filePath) throws IOException {
		try {
			File dbFile = new File(filePath);
			// mkdirs builds the whole path, including the file name as a directory, and delete
			// then removes that last directory. For a/b/lang.json this leaves a/b in place so
			// FileOutputStream can create the file.
			if (!dbFile.exists()) {
				dbFile.mkdirs();
				dbFile.delete();
			}

			OutputStream out;

			out = new FileOutputStream(new File(filePath));

			byte buf[] = new byte[1024];
			int len;
			while ((len = inputStream.read(buf)) != -1)
				out.write(buf, 0, len);

			inputStream.close();

			out.flush();
			out.close();

			Log.d(TAG, "file saved successfully");

		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}

	}

	/**
	 * Picks the separator for the domainName parameter: null when the URL already has a query,
	 * otherwise "?". ".../preferences" becomes ".../preferences?&domainName=name";
	 * ".../push?token=t" becomes ".../push?token=t&domainName=name".
	 */
	private String addDomainNameToUrl(String url)
	{
		return addDomainNameToUrl(url, url.contains("?") ? null : "?");
	}

	/**
	 * A null urlConjunction appends nothing before "&domainName"; when domainName is null the URL
	 * is returned unchanged whatever the conjunction.
	 */
	private String addDomainNameToUrl(String url, String urlConjunction)
	{
		if (domainName != null)
		{

			if (urlConjunction != null)
				url += urlConjunction;
			url += "&domainName="+domainName;
		}

		return url;
	}

	@Override
	public CallInfoResultWrapper getCallInfo(MobileDeviceParams mdp, String userName, String sipUserName, String token) throws JsonManagerException {
		Log.d(TAG, "--->>> Performing getCallInfo() CMMS API");

		String url = baseUrl + "/" + baseUrlVersion + "/" + endPoint + "/getCallInfo?token=" + token;
		url = addDomainNameToUrl(url);

		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("userName", sipUserName);
		
		HttpResponse response = performHttpPost(mdp.toJsonString(), url, longTimeout, headers);

		// getJsonObject returns null when the reply has no entity or cannot be parsed, and that
		// null is passed on to the wrapper constructor.
		JSONObject json = getJsonObject(response);
		
		try {
			CallInfoResultWrapper res = new CallInfoResultWrapper(json);
			return res;
		} catch (JSONException e) {
			throw new JsonManagerException("Exception in getCallInfo execution", e);
		}
	}
	
	/**
	 * Reads and parses a response body, returning null when there is no entity or when reading or
	 * parsing throws.
	 */
	public JSONObject getJsonObject(HttpResponse response)
	{
		JSONObject json = null;

		HttpEntity entity = response.getEntity();

		if (entity != null) {

			try {
				InputStream instream = entity.getContent();
				String body = convertStreamToString(instream);
				Log.i(TAG, "POST response was:\n" + body);

				json = new JSONObject(body);

				instream.close();
			} catch (Exception e) {
			}

		}
		
		return json;
	}

	@Override
	public boolean sendSms(String from, String to, String message) throws JsonManagerException {
		Log.d(TAG, "--->>> Performing sendSms() CMMS API");
		
		String url = baseUrl + "/" + baseUrlVersion + "/" + endPoint + "/" + to + "/sendSMS";
		url = addDomainNameToUrl(url);

		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("userName", from);
		
		HttpResponse response = performHttpPost(message, url, longTimeout, headers);

		int statusCode = response.getStatusLine().getStatusCode(); 
		
		try {
			statusCode = response.getStatusLine().getStatusCode();
			// true is returned whenever the status line can be read, whatever the status code.
			return true;
		} catch (Throwable e) {
			throw new JsonManagerException("Exception in sendSms execution", e);
		}
	}

	@Override
	public CmmsApiGetPopupResponse getPopup(String userName) throws JsonManagerException {
		Log.d(TAG, "--->>> Performing getPopup() CMMS API");
		
		String url = baseUrl + "/" + baseUrlVersion + "/" + endPoint + "/getPopup";
		url = addDomainNameToUrl(url);
		
		// A raw HashMap is used here; the call relies on performHttpGet accepting the map with the
		// userName header.
		HashMap headers = new HashMap();
		headers.put("userName", userName);

		JSONObject json = (JSONObject) performHttpGet(url, headers, longTimeout);
		
		// Built without a try, so any exception the constructor raises propagates unwrapped.
		CmmsApiGetPopupResponse res =  new CmmsApiGetPopupResponse(json);

		return res;
	}

	@Override
	public boolean signPopup(String userName) throws JsonManagerException {
		Log.d(TAG, "--->>> Performing signPopup() CMMS API");
		
		String url = baseUrl + "/" + baseUrlVersion + "/" + endPoint + "/signPopup";
		url = addDomainNameToUrl(url);
		
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("userName", userName);
		
		// Both the body and the header map are given to performHttpPost; the result only records
		// whether a response object came back.
		HttpResponse response = performHttpPost(null, url, longTimeout, headers);

		return response != null;		
	}

	@Override
	public boolean updateClientStatus(String userName, int status) throws JsonManagerException {
		Log.d(TAG, "--->>> Performing updateClientStatus() CMMS API");		
		
		// The numeric status is placed in the path before "updateClientStatus", not in the query.
		String url = baseUrl + "/" + baseUrlVersion + "/" + endPoint + "/" + status +"/updateClientStatus";
		url = addDomainNameToUrl(url);
		
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("userName", userName);
		
		HttpResponse response = performHttpPost(null, url, longTimeout, headers);

		return response != null;			
	}

	@Override
	public int getClientStatus(String userName) throws JsonManagerException {
		Log.d(TAG, "--->>> Performing getClientStatus() CMMS API");		
		
		String url = baseUrl + "/" + baseUrlVersion + "/" + endPoint + "/getClientStatus";
		url = addDomainNameToUrl(url);
		
		HashMap headers = new HashMap();
		headers.put("userName", userName);

		JSONObject json = (JSONObject) performHttpGet(url, headers, longTimeout);
		
		// -1 is returned when the lookup fails, including when json is null or has no integer
		// "status" field.
		int res = -1;
		
		try {
			res = json.getInt("status");		
		} catch (Throwable e) {		
		}
		
		return res;
	}

	@Override
	public void setClientConfigurationVersion(String clientConfigurationVersion) {
		

	}
	
	@Override
	public UserCredentialsResponse getUserCredentials(String imei)
			throws JsonManagerException, JSONException {
		Log.d(TAG, "--->>> Performing getUserCredentials() CMMS API");		
		
		String url = baseUrl + "/" + baseUrlVersion + "/" + endPoint + "/getUserByImei";
		url = addDomainNameToUrl(url);
		
		HashMap headers = new HashMap();
		headers.put("imei", imei);

		JSONObject json = (JSONObject) performHttpGet(url, headers, longTimeout);
		
		UserCredentialsResponse res = new UserCredentialsResponse(json); 
		
		return res;
	}

}
