/*
 * Package-private contract of the CMMS client. It has setters for the server URLs, version,
 * domain, end point and two timeouts, then one method per server call. A call takes the user name
 * it acts for plus its own parameters. It returns a parsed reply type, a boolean, an int or
 * nothing, and fails with JsonManagerException. CmmsApi reaches it through CmmsManager.getInstance
 * and wraps each call.
 */
package com.ixlator.android.cmmsclient.data;

import com.ixlator.android.cmmsclient.api.ClientLanguageResourceResultWrapper;
import com.ixlator.android.cmmsclient.api.CmmsApiGetPopupResponse;
import com.oblezo.ws.hostlynx.services.integration.client.v2.CallInfoResultWrapper;

import org.json.JSONException;

/**
 * The CMMS REST calls (CmmsManager) and its setup.
 */
interface CmmsManagerInterface {

	/**
	 * CmmsApi.init passes the server URL list here and then calls setBaseUrl(null).
	 */
	void setUrls(String[] urls);

	void setbaseUrlVersion(String baseUrlVersion);

	void setDomainName(String domainName);

	/**
	 * CmmsApi passes null at init and again after any call that got no reply (status 0).
	 */
	void setBaseUrl(String baseUrl);

	void setEndPoint(String endPoint);

	void setShortTimeout(int shortTimeout);

	int getShortTimeout();

	void setLongTimeout(int longTimeout);

	int getLongTimeout();

	DomainListResponse getDomains() throws JsonManagerException;

	DomainLanguagesResponse getDomainLanguages(String domain, String platform) throws JsonManagerException;

	/**
	 * CmmsApi passes the configuration version of the last login here, which is null before any
	 * login.
	 */
	KeepAliveResponse checkKeepAlive(String userName, MobileDeviceParams mdp, String clientConfigurationVersion) throws JsonManagerException;

	PhoneValidationResponse validateMobileNumber(String userName, String phoneNumber, String country, String language, boolean passiveValidation, String validationMethod, String mobilePhoneNumber, String emailAddress, String passKey) throws JsonManagerException;

	PhoneValidationResponse validateMobileNumberSBB(String userName, String phoneNumber, String country, String language, boolean passiveValidation, String validationMethod, String passKey) throws JsonManagerException;

	/**
	 * CmmsApi.signup makes the user name in this reply the current user.
	 */
	SignupResponse signup(String validationRequestId, String validationCode, MobileDeviceParams mdp) throws JsonManagerException;

	/**
	 * CmmsApi.login returns this result as a CmmsApiLoginResponse and keeps its configuration
	 * version.
	 */
	LoginResponse login(String userName, MobileDeviceParams mdp) throws JsonManagerException;

	void updatePushToken(String userName, String token) throws JsonManagerException;

	AddressBookSyncResponse checkAddressBookRecords(String userName, boolean clearPreviousValues, AddressBookSyncRequest addressBookSyncRequest) throws JsonManagerException;

	void savePreferences(String userName, SavePreferencesRequest savePreferencesRequest) throws JsonManagerException;

	BalanceInformation getBalance(String userName) throws JsonManagerException;

	void connectSocialNetwork(String userName, String socialType, String accessToken) throws JsonManagerException;

	void disconnectSocialNetwork(String userName, String socialType) throws JsonManagerException;

	SocialIdentity getSocialIdentity(String userName, String socialType) throws JsonManagerException;

	SocialContactsResponse getSocialContacts(String userName, String socialType, String queryType) throws JsonManagerException;

	/**
	 * Paged variant of getSocialContacts that adds the page number and the page size.
	 */
	SocialContactsResponse getSocialContactsPaging(String userName, String socialType, String queryType, int pageNumber, int numberOfItemsPerPage) throws JsonManagerException;

	void saveSocialPrivacySettings(String userName, String socialType, SocialPrivacySettings socialPrivacySettings) throws JsonManagerException;

	void requestPrivacyApproval(String userName, String socialType, String socialId) throws JsonManagerException;

	void respondPrivacyRequest(String userName, String socialType, String socialId, String approvalStatus) throws JsonManagerException;

	AdditionalIdentity assignAdditionalIdentity(String userName, String validationRequestId, String validationCode) throws JsonManagerException;

	/**
	 * Identities are addressed by a numeric id here, not by a name.
	 */
	void unassignAdditionalIdentity(String userName, long identityId) throws JsonManagerException;

	void unassignDevice(String userName) throws JsonManagerException;

	void deactivateService(String userName) throws JsonManagerException;

	ContactsRanking updateRanking(String userName, int currentRanking) throws JsonManagerException;

	void performBlackListManipulation(String userName, BlackListManipulationList blackListManipulationRequest) throws JsonManagerException;

	BlackListManipulationList getBlackListStatus(String userName) throws JsonManagerException;

	void socialStatusUpdate(String userName, String socialType, String body, String target, String targetSocialId) throws JsonManagerException;

	/**
	 * Declares no checked exception, so every failure has to come back in the wrapper's
	 * operationResult and failureReason.
	 */
	ClientLanguageResourceResultWrapper getClientLanguageResource(String domain, String languageCode, String platform, String version, String filePath);

	CallInfoResultWrapper getCallInfo(MobileDeviceParams mdp, String userName, String sipUserName, String token) throws JsonManagerException;

	boolean sendSms(String from, String to, String message) throws JsonManagerException;

	CmmsApiGetPopupResponse getPopup(String userName) throws JsonManagerException;

	boolean signPopup(String userName) throws JsonManagerException;

	boolean updateClientStatus(String userName, int status) throws JsonManagerException;

	int getClientStatus(String userName) throws JsonManagerException;

	void setClientConfigurationVersion(String clientConfigurationVersion);

	/**
	 * The only call that also declares JSONException; CmmsApi.getUserByImei wraps that into a
	 * JsonManagerException.
	 */
	UserCredentialsResponse getUserCredentials(String imei) throws JsonManagerException, JSONException;

}
