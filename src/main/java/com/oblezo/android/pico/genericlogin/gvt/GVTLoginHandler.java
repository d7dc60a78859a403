/*
 * Runs a login flow as a chain of network calls, each in its own AsyncTask, whose results reach a
 * GVTLoginGuiListener on the UI thread from onPostExecute. One shared instance holds the listener,
 * the credentials and the last phase started. Each run method records its phase before starting a
 * task, so runLastLoginPhase can retry it. Some phases chain on: a token leads to language
 * strings, and combined login leads to number manipulation or straight to the push-token update.
 * Validate, activate, user-data and string phases only report back, leaving the next step to the
 * listener, which must be set before any task finishes.
 */
package com.oblezo.android.pico.genericlogin.gvt;

import android.content.Intent;
import android.os.AsyncTask;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.notification.NotificationUtils;
import com.oblezo.android.pico.NumberManipulation.NumberManipulationManager;
import com.oblezo.android.pico.NumberManipulation.XmlNumberManipulationParser;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.data.Enums;
import com.oblezo.android.pico.data.OfflineMode;
import com.oblezo.android.pico.gcm.GCMWrapper;
import com.oblezo.android.pico.genericlogin.LoginClassification;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.login.UPCLoginActivity;
import com.oblezo.android.pico.login.UpdateManager;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.resource.ResourceManager;
import com.oblezo.android.pico.resource.XmlParser;
import com.oblezo.mvutil.Log;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BActivateResultWrapperV3;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BUpdatePushTokenResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;
import com.oblezo.ws.hostlynx.services.distribution.client.v8.UpdateUserResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v8.ValidateUserResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.ClientLanguageResourceResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.LanguageResourceFailureReason;
import com.oblezo.ws.hostlynx.services.integration.client.v2.NumberManipulationResourceResultWrapper;
import com.oblezo.ws.manager.CmsAttributeWrapper;
import com.oblezo.ws.manager.CmsWrapper;

public class GVTLoginHandler 
{
	private static final String	TAG = "LoginHandler";
	/**
	 * Created lazily by getInstance and then shared by every caller of it.
	 */
	private static GVTLoginHandler instance;
	/**
	 * Held for callers through the getters and setters; no task in this class reads it.
	 */
	private String userName;
	private String password;
	/**
	 * Gets every phase result; each onPostExecute calls it with no null check.
	 */
	private GVTLoginGuiListener loginGuiListener;
	/**
	 * Set at the start of each run method, so after a failure it still names the phase that
	 * failed, which runLastLoginPhase replays. It is null until a run method or setLastLoginPhase
	 * is called.
	 */
	private LoginPhase lastLoginPhase;
	private boolean bypassAuthenticate = false;
	
	/**
	 * Each constant but PORTAL_WEBPAGE maps to one run method; runLastLoginPhase maps a stored
	 * constant back to its action.
	 */
	public enum LoginPhase{
		GET_TOKEN,
		RETRIEVE_STRINGS,
		NUMBER_MANIPULATION,
		PORTAL_WEBPAGE,
		VALIDATE_USER,
		ACTIVATE_USER,
		UPDATE_USER_DATA,
		UPDATE_PUSH_TOKEN,
		GET_CLRW
	}
	
	/**
	 * Synchronized so two threads calling it for the first time cannot each create an instance.
	 */
	public static synchronized GVTLoginHandler getInstance()
	{
		if (instance == null)
		{
			instance = new GVTLoginHandler();
		}
		return instance;
	}
	
	public GVTLoginHandler()
	{
		
	}
	
	public void setPhoneListener(GVTLoginGuiListener phoneListener)
	{
		this.loginGuiListener = phoneListener;
	}
	
	public GVTLoginGuiListener getPhoneListener()
	{
		return this.loginGuiListener;
	}
	
	/**
	 * Runs the login phase stored in lastLoginPhase again.
	 */
	public void runLastLoginPhase()
	{
		// lastLoginPhase must be non-null here, since a switch on a null enum throws
		// NullPointerException. Each case builds a new task because an AsyncTask instance can run
		// only once.
		switch (lastLoginPhase)
		{
			case GET_TOKEN:
				runGetToken();
			break;
			case RETRIEVE_STRINGS:
				runGetClientLanguageResources();
			break;
			case NUMBER_MANIPULATION:
				runRetrieveNumberManipulationLogicTask();
			break;
			// Unlike the other cases, this one runs no task and does not change lastLoginPhase.
			case PORTAL_WEBPAGE:
				// Open portal WebPage
				Intent browserIntent = new Intent(AndroidAdapter.getContext(), GVTPortalActivity.class);
				// Lets startActivity work when the context is not an Activity.
				browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				AndroidAdapter.getContext().startActivity(browserIntent);
			break;	
			case VALIDATE_USER:
				runValidateUser();
			break;
			case ACTIVATE_USER:
				runActivateUser();
			break;
			case UPDATE_USER_DATA:
				runUpdateUserData();
			break;
			case UPDATE_PUSH_TOKEN:
				runUpdatePushToken();
			break;
			case GET_CLRW:
				runGetClrw();
			break;
			// No constant reaches this today; a newly added one would restart from the token
			// phase.
			default:
				runGetToken();	
			break;
		}
	}
	
	public String getUserName()
	{
		return userName;
	}
	
	public void setUserName(String userName)
	{
		this.userName = userName;
	}
	
	public String getPassword()
	{
		return password;
	}
	
	
	public void setPassword(String password)
	{
		this.password = password;
	}
	
	
	public LoginPhase getLastLoginPhase() 
	{
		return lastLoginPhase;
	}

	
	public void setLastLoginPhase(LoginPhase loginPhase) 
	{
		this.lastLoginPhase = loginPhase;
	}
	
	/**
	 * Every run method has this shape: record the phase, log it, start a fresh task.
	 */
	public void runGetToken()
	{
		lastLoginPhase = LoginPhase.GET_TOKEN;		
		Log.d(TAG, "LoginPhase: " + lastLoginPhase);
		new GetTokenTask().execute();
				
	}
	
	public void runGetClientLanguageResources()
	{	
		lastLoginPhase = LoginPhase.RETRIEVE_STRINGS;
		Log.d(TAG, "LoginPhase: " + lastLoginPhase);
		new RetrieveStringsTask().execute();
	}
		
	public void runRetrieveNumberManipulationLogicTask()
	{
		lastLoginPhase = LoginPhase.NUMBER_MANIPULATION;
		Log.d(TAG, "LoginPhase: " + lastLoginPhase);
		new RetrieveNumberManipulationLogicTask().execute();
	}

	public void runValidateUser()
	{
		lastLoginPhase = LoginPhase.VALIDATE_USER;
		Log.d(TAG, "LoginPhase: " + lastLoginPhase);
		new ValidateUserTask().execute();
	}
	
	public void runActivateUser()
	{
		lastLoginPhase = LoginPhase.ACTIVATE_USER;
		Log.d(TAG, "LoginPhase: " + lastLoginPhase);
		new ActivateUserTask().execute();
	}
	
	public void runUpdateUserData()
	{
		lastLoginPhase = LoginPhase.UPDATE_USER_DATA;
		Log.d(TAG, "LoginPhase: " + lastLoginPhase);
		new UpdateUserDataTask().execute();
	}

	public void runUpdatePushToken()
	{
		lastLoginPhase = LoginPhase.UPDATE_PUSH_TOKEN;
		Log.d(TAG, "LoginPhase: " + lastLoginPhase);
		new UpdatePushTokenTask().execute();
	}
	
	public void runGetClrw()
	{
		lastLoginPhase = LoginPhase.GET_CLRW;
		Log.d(TAG, "LoginPhase: " + lastLoginPhase);
		new GetClrwTask().execute();
	}
	
	/**
	 * Fetches a token in the background, reports it, and only on success moves on to language
	 * strings; on failure the chain stops with lastLoginPhase still GET_TOKEN.
	 */
	private class GetTokenTask extends AsyncTask<Void, Void, Void> 
	{
		private boolean success = false;
		
		@Override
		protected Void doInBackground(Void... params) 
		{
			success = LoginManager.performGetToken();
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			
			GVTLoginGuiListener.ResultState resultState = (success) ? GVTLoginGuiListener.ResultState.SUCCESS : GVTLoginGuiListener.ResultState.FAILURE ; 
			// This phase reports no failure code, so the code is always 0.
			loginGuiListener.onGetTokenResult(resultState, 0);
			
			if (success)
			{
				runGetClientLanguageResources();
			}
		}

	}

	
	/**
	 * Performs the combined login, checks for an app update, then picks the next phase from the
	 * number-manipulation setting.
	 */
	private class GetClrwTask extends AsyncTask<Void, Void, Void> 
	{
		BCombinedLoginResultWrapper clrw = null;
		
		@Override
		protected Void doInBackground(Void... params) 
		{
			// The identifier stored by a successful activation is set before the call, so
			// combinedLogin is made for that user.
			CmsWrapper.setUniqueUserIdentifier(Prefs.getSPUuid());

			clrw = CmsWrapper.combinedLogin();
			// Only a non-null result is saved for offline mode and marks the login method.
			if(clrw != null)
			{
				OfflineMode mode = new OfflineMode(null);
				mode.saveClrw(clrw);	
				LoginManager.loginMethod = LoginClassification.LoginMethod.UPC_LOGIN;

			}
			// Stored even when null, so a failed call replaces any wrapper LoginManager held
			// before.
			LoginManager.setClrw(clrw);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			
			if (clrw == null){
				// Stays 0 when there is no recorded error; any exception while reading it is
				// swallowed.
				int failureReason = 0;
				try
				{
					failureReason = CmsWrapper.getLastErrorFromCMS().getFailureReason().getCode();
				}catch(Exception e){}; 
						
				loginGuiListener.onGetClrwResult(GVTLoginGuiListener.ResultState.FAILURE, failureReason, null);
			}else{
				// A pending update wins over the rest of the flow: the app state is closed and no
				// further phase runs.
				UPCLoginActivity.LoginResult loginResult = checkVersionUpdate(clrw);
				if (loginResult != null)
				{
					NotificationUtils.getInstance().removeRegisterState();
					LoginManager.setAppState(LoginManager.AppLoginState.CLOSED);
					loginGuiListener.onGetClrwResult(GVTLoginGuiListener.ResultState.FAILURE, 0, loginResult);
				}else{
					loginGuiListener.onGetClrwResult(GVTLoginGuiListener.ResultState.SUCCESS, 0, null);
					// Check for getNumberManipulationResource
					BCombinedLoginResultWrapper saveClrw = LoginManager.getClrw();
					LoginManager.setClrw(clrw);
					Enums.UserControlledWithDefaults number_manipulation_type = Enums.UserControlledWithDefaults
							.findValue(CmsAttributeWrapper.getInstance().getNumberManipulationSetting());
					LoginManager.setClrw(saveClrw);
					// Any value other than DISABLED, including null, leads to the
					// number-manipulation phase, which itself ends in the push-token update.
					if (number_manipulation_type != Enums.UserControlledWithDefaults.DISABLED){
						runRetrieveNumberManipulationLogicTask();
					}else{
						runUpdatePushToken();
					}
				}
			}
		}

	}
	
	/**
	 * Validates the stored access token; with a null or empty token no call is made, vurw stays
	 * null, and the result is reported as a failure.
	 */
	private class ValidateUserTask extends AsyncTask<Void, Void, Void> 
	{
		ValidateUserResultWrapper vurw = null;
		@Override
		protected Void doInBackground(Void... params) 
		{
			String accessToken = Prefs.getAccessToken();
			if(accessToken != null && !accessToken.equals(""))
			{
				// The customer id is cleared before validation; only a later successful activation
				// sets it again.
				Prefs.setCustomerId(null);	
				vurw = CmsWrapper.validateUser(accessToken);
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			
			if (vurw == null){
				int failureReason = 0;
				
				try
				{
					failureReason = CmsWrapper.getLastErrorFromCMS().getFailureReason().getCode();
				}catch(Exception e){};
				
				loginGuiListener.onValidateResult(GVTLoginGuiListener.ResultState.FAILURE, failureReason, null, CmsWrapper.getLastErrorFromCMS().getFailureReason(), -1);		
			}else{
				if(vurw.isOperationResult())
				{
					loginGuiListener.onValidateResult(GVTLoginGuiListener.ResultState.SUCCESS, 0, vurw.getMobileNumbers(), OperationFailureReasons.NONE, -1);
				}else{
					// The server's gec value is passed only on a server-side failure; the other
					// outcomes pass -1.
					loginGuiListener.onValidateResult(GVTLoginGuiListener.ResultState.FAILURE, vurw.getFailureReason().getCode(), null, vurw.getFailureReason(), vurw.getGec());		
				}
			}
		}

	}

	
	/**
	 * Activates the login phone number and, on success, stores the identity that later phases use.
	 */
	private class ActivateUserTask extends AsyncTask<Void, Void, Void> 
	{
		BActivateResultWrapperV3 arw = null;
		@Override
		protected Void doInBackground(Void... params) 
		{
			String phoneNumber = Prefs.getLoginPhoneNumber();
			arw = CmsWrapper.activate(phoneNumber);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			
			if (arw == null){
				int failureReason = 0;
				try
				{
					failureReason = CmsWrapper.getLastErrorFromCMS().getFailureReason().getCode();
				}catch(Exception e){};
								
				loginGuiListener.onActivateResult(GVTLoginGuiListener.ResultState.FAILURE, failureReason);
				
			}else{
				
				if(arw.isOperationResult())
				{
					// The customer id is set first because the next two lines key the activated
					// flag and UUID by it. The UUID stored as SPUuid is what GetClrwTask sends.
					Prefs.setCustomerId(Prefs.getLoginPhoneNumber());
					Prefs.setActivated(Prefs.getCustomerId(), true);
					Prefs.setUUID(Prefs.getCustomerId(), arw.getUniqueUserIdentifier());
					Prefs.setSPUuid(arw.getUniqueUserIdentifier());
					loginGuiListener.onActivateResult(GVTLoginGuiListener.ResultState.SUCCESS, 0);
				}else{
					// A refusal from the server is reported with code 0 rather than its failure
					// reason.
					loginGuiListener.onActivateResult(GVTLoginGuiListener.ResultState.FAILURE, 0);
				}		
			}
		}

	}
	
	/**
	 * Returns an update result only when an update is available, the link is non-empty, and the
	 * version differs from the last one shown, the display flag is set, or the update is critical.
	 * Example: available, not critical, version "2.1" equal to the stored one and flag false gives
	 * null. With an empty link it also gives null, even for a critical update.
	 */
	private UPCLoginActivity.LoginResult checkVersionUpdate(BCombinedLoginResultWrapper clrw) 
	{
		UPCLoginActivity.LoginResult result = null;
		
		boolean criticalUpdate = clrw.isCu();
		boolean updateAvailable = clrw.isUa();
		String updateLink = clrw.getUl();
		String updateVersionName = clrw.getUvfi();
		
		if (updateAvailable && (!Prefs.getLastUpdateVersionMsg().equals(updateVersionName) || Prefs.getDisplayUpdateVersionMsg() || criticalUpdate))
		{
			if (updateLink != null && !updateLink.equals(""))
			{
				// The flag, the version and the link are stored before returning, so the shown
				// version and the link stay available for later checks.
				Prefs.setDisplayUpdateVersionMsg(true);
				Prefs.setLastUpdateVersionMsg(updateVersionName);
				UpdateManager.getInstance().setUpdateVersionLink(updateLink);
				if (criticalUpdate)
				{
					result = UPCLoginActivity.LoginResult.CRITICAL_UPDATE_VERSION;
				} else {
					result = UPCLoginActivity.LoginResult.UPDATE_VERSION;
				}
			}
		}
		return result;
	}
	
	/**
	 * Asks the server for the language resource, sending the domain, the local language, the
	 * platform, the current resource version and the file name.
	 */
	private class RetrieveStringsTask extends AsyncTask<Void, Void, Void> 
	{
		private ClientLanguageResourceResultWrapper clrrw;
		
		@Override
		protected Void doInBackground(Void... params) 
		{
			String dominName = Prefs.getDomain();
			// With no stored domain, the app's default domain string is used.
			if (dominName == null){
				dominName = AndroidAdapter.getContext().getString(R.string.default_domain_name);
			 }
			clrrw = CmsWrapper.getClientLanguageResource(dominName, 
					ResourceManager.getLocalLanguage(), 
					"Android", 
					String.valueOf(ResourceManager.getInstance().getVersion()),
					XmlParser.xmlfileName);

			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			
			if (clrrw != null && clrrw.isOperationResult()){
				// A non-NONE reason with a good operation result skips parsing but is still
				// reported as SUCCESS.
				if (clrrw.getFailureReason() == LanguageResourceFailureReason.NONE){
					XmlParser xmlParser = new XmlParser();
					 Log.d(TAG, "New language file from server, language: " + clrrw.getLanguageCode() + " version: " + clrrw.getLanguageVerion());
					 xmlParser.parse(clrrw.getLanguageCode());
				 
				}
				loginGuiListener.onGetClientLanguageResourcesResult(GVTLoginGuiListener.ResultState.SUCCESS, 0);

			}else{
				loginGuiListener.onGetClientLanguageResourcesResult(GVTLoginGuiListener.ResultState.FAILURE, 0);
			}
						
		}

	}
	
	/**
	 * Fetches number-manipulation rules for the domain, parses them if new, and then always
	 * continues to the push-token update.
	 */
	private class RetrieveNumberManipulationLogicTask extends AsyncTask<Void, Void, Void> 
	{
		private NumberManipulationResourceResultWrapper nmrrw;
		
		@Override
		protected Void doInBackground(Void... params) 
		{			
			String dominName = Prefs.getDomain();
			if (dominName == null){
				dominName = AndroidAdapter.getContext().getString(R.string.default_domain_name);
			 }
			// -1 is sent when no number-manipulation object is loaded yet, otherwise the loaded
			// version.
			int versionNum = -1;			
			if (NumberManipulationManager.getInstance().numberManipulationObject != null){
				versionNum = NumberManipulationManager.getInstance().numberManipulationObject.version;
			}
			nmrrw = CmsWrapper.getNumberManipulationResource(dominName, 
					String.valueOf(versionNum),
					XmlNumberManipulationParser.xmlfileName);

			Log.d(TAG, "nmrrw: "+nmrrw);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			
			if (nmrrw != null && nmrrw.isOperationResult()){
				// The check uses the language-resource failure enum, the same one as
				// RetrieveStringsTask.
				if (nmrrw.getFailureReason() == LanguageResourceFailureReason.NONE){
					XmlNumberManipulationParser xmlParser = new XmlNumberManipulationParser();
					 Log.d(TAG, "New number manipulation file from server:   version: " + nmrrw.getLanguageVerion());
					 xmlParser.parse();
				 
				}
				loginGuiListener.onGetNumberManipulationResourcesResult(GVTLoginGuiListener.ResultState.SUCCESS, 0);

			}else{
				loginGuiListener.onGetNumberManipulationResourcesResult(GVTLoginGuiListener.ResultState.FAILURE, 0);
			}
			// Runs whether this phase succeeded or failed, so a failure here does not stop the
			// flow.
			runUpdatePushToken();
		}

	}
	
	/**
	 * Sends the stored email and phone numbers, but only when push registration exists; otherwise
	 * grw stays null and the result is reported as a failure.
	 */
	private class UpdateUserDataTask extends AsyncTask<Void, Void, Void> 
	{
		UpdateUserResultWrapper grw = null;
		
		@Override
		protected Void doInBackground(Void... params) 
		{
			if(GCMWrapper.getInstance().isRegistered())
			{
				String userEmail = Prefs2.getString(Prefs2.PF.GVT_USER_DATA_EMAIL); 
				Log.d(TAG," updateUserData - userEmail" + userEmail );
				String userPhoneNumber = Prefs2.getString(Prefs2.PF.GVT_USER_DATA_PHONENUMBER); 
				Log.d(TAG,"updateUserData - userPhoneNumber" +userPhoneNumber);
				String loginPhoneNumber = Prefs.getLoginPhoneNumber();
				Log.d(TAG,"updateUserData - loginPhoneNumber" +loginPhoneNumber);
				grw = CmsWrapper.updateUserData(userEmail,userPhoneNumber,loginPhoneNumber);
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			if (grw == null){
				int failureReason = 0;
				try
				{
					// The code comes from the last error CmsWrapper recorded; an exception while
					// reading it is logged and 0 is kept.
					failureReason = CmsWrapper.getLastErrorFromCMS().getFailureReason().getCode();
				}catch (Exception e){Log.d(TAG, ""+e.getMessage());};
				loginGuiListener.onUpdateUserDataResult(GVTLoginGuiListener.ResultState.FAILURE, failureReason);
				
			}else{
				if(grw.isOperationResult())
				{
					loginGuiListener.onUpdateUserDataResult(GVTLoginGuiListener.ResultState.SUCCESS, 0);
				}else{
					loginGuiListener.onUpdateUserDataResult(GVTLoginGuiListener.ResultState.FAILURE, 0);
				}		
			}
		}

	}
	
	/**
	 * Stores the push registration id in prefs and sends it with the package name; the listener's
	 * third argument tells whether the device was registered.
	 */
	private class UpdatePushTokenTask extends AsyncTask<Void, Void, Void> 
	{
		BUpdatePushTokenResultWrapper uptrw = null;
		
		@Override
		protected Void doInBackground(Void... params) 
		{
			  // Store the registration ID in prefs and send it to the server
			if(GCMWrapper.getInstance().isRegistered())
			{
				String token = GCMWrapper.getInstance().getRegistrationId();
			    // The id is stored before the request, so it is kept even if the request fails.
			    Prefs.setDeviceRegistrationID(token);
				uptrw = CmsWrapper.updatePushToken(token, AndroidAdapter.getContext().getPackageName());
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			
			// Registration is checked again here and, if missing, gives a FAILURE with false as
			// the third argument.
			if (!GCMWrapper.getInstance().isRegistered())
			{
				loginGuiListener.onUpdatePushTokenResult(GVTLoginGuiListener.ResultState.FAILURE, 0, false);
			}else{
				if (uptrw == null)
				{
					loginGuiListener.onUpdatePushTokenResult(GVTLoginGuiListener.ResultState.FAILURE, 0, true);
				}else{
					// Success here means only that a wrapper came back; its operation result is
					// not checked.
					loginGuiListener.onUpdatePushTokenResult(GVTLoginGuiListener.ResultState.SUCCESS, 0, true);
				}
			}
		}

	}
}
