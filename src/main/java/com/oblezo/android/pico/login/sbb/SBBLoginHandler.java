/*
 * Runs the SBB sign-up and login against the CMMS server, one AsyncTask for each step: domains,
 * domain languages, language file, phone validation and resend, sign-up, address book sync, login
 * and push token upload. State passes between steps through this singleton's fields and Prefs2.
 * The six-argument runValidate must come first, since validation reads the user, country and
 * language fields and the stored mobile number and pass key. Validation then stores the request id
 * that runSignup sends, and runSignup stores the user name that runLogin and runUpdatePushToken
 * use. Results go to the listener set by setLoginGuiListener and are dropped when none is set.
 */
package com.oblezo.android.pico.login.sbb;

import java.util.List;

import android.os.AsyncTask;

import com.ixlator.android.cmmsclient.api.ClientLanguageResourceResultWrapper;
import com.ixlator.android.cmmsclient.api.LanguageResourceFailureReason;
import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.ixlator.android.cmmsclient.data.DomainListObject;
import com.ixlator.android.cmmsclient.data.JsonManagerException;
import com.ixlator.android.cmmsclient.data.PhoneValidationResponse;
import com.ixlator.android.cmmsclient.data.SignupResponse;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.data.OfflineMode;
import com.oblezo.android.pico.genericlogin.LoginGuiListener.ResultState;
import com.oblezo.android.pico.language.LanguageManager;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.paltel.CMMSAdderessBookRecords;
import com.oblezo.android.pico.paltel.CMMSClrwParser;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.preferences.Prefs2.PF;
import com.oblezo.android.pico.resource.ResourceManager;
import com.oblezo.android.pico.resource.XmlParser;
import com.oblezo.mvutil.Log;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;

/**
 * The SBB sign-up and login steps against the CMMS server. Each step runs off the UI thread and
 * reports to the listener on it; a failure's error code is the server's (0 when it gave none).
 */
public class SBBLoginHandler {

	private static final String TAG = "SBBLoginHandler";
	private static final String PLATFORM = "Android";

	/**
	 * Created lazily by the synchronized getInstance, and every step shares its fields.
	 */
	private static SBBLoginHandler instance;
	private SBBLoginGuiListener listener;

	private String user;
	private String country;
	private String language;
	/**
	 * Set by each validation that returns a reply and read by runSignup; it stays null until then.
	 */
	private String validationRequestId;
	private String validationCode;
	/**
	 * Holds the last token given to runUpdatePushToken(String), and is null until that method is
	 * called.
	 */
	private String pushToken;

	public static synchronized SBBLoginHandler getInstance() {
		if (instance == null)
			instance = new SBBLoginHandler();
		return instance;
	}

	public void setLoginGuiListener(SBBLoginGuiListener listener) {
		this.listener = listener;
	}

	/** A step: its work returns the error code, 0 on success (-1 when the server gave none). */
	private abstract class Step extends AsyncTask<Void, Void, Integer> {
		/**
		 * Runs on the background thread and returns 0 on success, a server error code, or -1 for a
		 * failure without a code.
		 */
		abstract int work() throws Exception;

		abstract void report(ResultState state, int errorCode);

		@Override
		protected Integer doInBackground(Void... params) {
			try {
				return work();
			} catch (JsonManagerException e) {
				Log.e(TAG, "CMMS error", e);
				// An exception carrying code 0 becomes -1, so that it cannot be read as success.
				return e.getErrorCode() != 0 ? e.getErrorCode() : -1;
			} catch (Exception e) {
				Log.e(TAG, "step failed", e);
				// Any other exception, including a runtime exception from a server call, counts as
				// a failure without a code.
				return -1;
			}
		}

		@Override
		protected void onPostExecute(Integer errorCode) {
			if (listener != null)
				report(errorCode == 0 ? ResultState.SUCCESS : ResultState.FAILURE, errorCode == -1 ? 0 : errorCode);
		}
	}

	private static String domain() {
		String domain = Prefs2.getString(PF.UPC_DOMAIN);
		// A stored domain wins over the packaged default name, and it is read afresh on each call.
		return domain != null ? domain : AndroidAdapter.getContext().getString(R.string.default_domain_name);
	}

	public void runGetDomains() {
		new Step() {
			List<DomainListObject> domains;

			int work() throws Exception {
				domains = CmmsApi.getDomains();
				// A null list is a failure, and onGetDomainList then receives null.
				return domains == null ? -1 : 0;
			}

			void report(ResultState state, int errorCode) {
				listener.onGetDomainList(state, domains);
			}
		}.execute();
	}

	public void runRetrieveClientLanauges() {
		new Step() {
			int work() throws Exception {
				List<String> languages = CmmsApi.getDomainLanguages(domain(), PLATFORM);
				if (languages == null)
					return -1;
				LanguageManager.getInstance().saveDomainLanguages(languages);
				return 0;
			}

			void report(ResultState state, int errorCode) {
				listener.onRetrieveClientLanguagesResult(state);
			}
		}.execute();
	}

	/** The language file of the chosen (else the device's) language; an unchanged one is kept. */
	public void runGetClientLanguageResources() {
		new Step() {
			ClientLanguageResourceResultWrapper result;

			int work() throws Exception {
				String lang = ResourceManager.getLocalLanguage();
				result = CmmsApi.getClientLanguageResource(domain(), lang, PLATFORM,
						String.valueOf(ResourceManager.getInstance().readSto(lang).getVersion()), XmlParser.xmlfileName,
						false);
				// A null result, or one whose operation result is false, is a failure without a
				// code.
				return result != null && result.isOperationResult() ? 0 : -1;
			}

			void report(ResultState state, int errorCode) {
				// SUCCESS needs a non-null result from work, so result can be read here. The file
				// is parsed only when the failure reason is NONE, yet the current language is set
				// on any success.
				if (state == ResultState.SUCCESS && result.getFailureReason() == LanguageResourceFailureReason.NONE)
					new XmlParser().parse(result.getLanguageCode());
				if (state == ResultState.SUCCESS)
					LanguageManager.getInstance().setCurrentLanguage();
				listener.onGetClientLanguageResourcesResult(state);
			}
		}.execute();
	}

	public void runValidate(String userName, String mobileNumber, String passKey, String country, String language,
			String method) {
		// The inputs are kept in fields and Prefs2 so that runValidate(method) and runResendCode
		// can repeat the validation without them.
		this.user = userName;
		this.country = country;
		this.language = language;
		Prefs2.setString(PF.PALTEL_VALIDATE_LANDLINE, userName);
		Prefs2.setString(PF.PALTEL_VALIDATE_MOBILE, mobileNumber);
		Prefs2.setString(PF.PALTEL_VALIDATE_PASSKEY, passKey);
		Prefs2.setString(PF.PALTEL_VALIDATE_DOMAIN, domain());
		runValidate(method);
	}

	/** Validates again with the stored inputs, by the given method ("SMS" or "IVR"). */
	public void runValidate(final String method) {
		new Step() {
			PhoneValidationResponse response;

			int work() throws Exception {
				// validate throws when no reply arrives, so on failure response stays null and the
				// listener receives false and null.
				response = validate(method);
				return 0;
			}

			void report(ResultState state, int errorCode) {
				listener.onValidateResult(state, errorCode, response != null && response.isAlreadyInstalled(),
						response == null ? null : response.getValidationRequestId());
			}
		}.execute();
	}

	private PhoneValidationResponse validate(String method) throws JsonManagerException {
		PhoneValidationResponse response = CmmsApi.validateMobileNumberSBB(user,
				Prefs2.getString(PF.PALTEL_VALIDATE_MOBILE), country, language, false, method,
				Prefs2.getString(PF.PALTEL_VALIDATE_PASSKEY));
		if (response == null)
			throw new JsonManagerException("no validation reply", null);
		// Kept for runSignup, and replaced by each resend.
		validationRequestId = response.getValidationRequestId();
		return response;
	}

	public void runResendCode() {
		new Step() {
			int work() throws Exception {
				// A resend always uses SMS, with the inputs stored by the last six-argument
				// runValidate.
				validate("SMS");
				return 0;
			}

			void report(ResultState state, int errorCode) {
				listener.onReSendResult(state, errorCode);
			}
		}.execute();
	}

	public void runSignup(String code) {
		validationCode = code;
		runSignup();
	}

	/** Signs up with the last code; the CMMS user it gives is the one that logs in. */
	public void runSignup() {
		new Step() {
			SignupResponse response;

			int work() throws Exception {
				// Sends the request id of the last validation together with the last code given to
				// runSignup(String).
				response = CmmsApi.signup(validationRequestId, validationCode);
				if (response == null)
					return -1;
				// The stored user name is the one that runLogin and runUpdatePushToken send.
				Prefs.setUserName(response.getUserName());
				return 0;
			}

			void report(ResultState state, int errorCode) {
				listener.onSignupResult(response == null ? null : response.getPhoneNumber(), state, errorCode);
			}
		}.execute();
	}

	/** Syncs the address book when the user allowed it. */
	public void runCheckAddressBookRecords() {
		new Step() {
			int work() throws Exception {
				// When address book use is not allowed, the step still reports success without
				// syncing.
				if (Prefs2.getBoolean(PF.PALTEL_ALLOW_ADDRESSBOOK))
					CMMSAdderessBookRecords.getInstance().syncAddressBookRecords();
				return 0;
			}

			void report(ResultState state, int errorCode) {
				listener.onAddressBookRecordsResult(state, errorCode);
			}
		}.execute();
	}

	/** The user's configuration becomes the login result, kept for offline use. */
	public void runLogin() {
		new Step() {
			int work() throws Exception {
				BCombinedLoginResultWrapper clrw = CMMSClrwParser.parse(CmmsApi.login(Prefs.getUsername()));
				// A null parse result is a failure without a code, and nothing is stored.
				if (clrw == null)
					return -1;
				LoginManager.setClrw(clrw);
				// If saving throws, the step reports failure even though the login result was
				// already set.
				new OfflineMode(null).saveClrw(clrw);
				return 0;
			}

			void report(ResultState state, int errorCode) {
				listener.onLoginResult(state, errorCode);
			}
		}.execute();
	}

	public void runUpdatePushToken(String token) {
		pushToken = token;
		runUpdatePushToken();
	}

	/** Sends the last push token. */
	public void runUpdatePushToken() {
		new Step() {
			int work() throws Exception {
				// Sends whatever pushToken holds, which is null until runUpdatePushToken(String)
				// has been called.
				CmmsApi.updatePushToken(Prefs.getUsername(), pushToken);
				return 0;
			}

			void report(ResultState state, int errorCode) {
				listener.onUpdatePushTokenResult(state, errorCode);
			}
		}.execute();
	}
}
