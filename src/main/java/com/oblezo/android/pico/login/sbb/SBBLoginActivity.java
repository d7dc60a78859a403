/*
 * Runs a step-by-step sign-in flow: pick a domain, optionally pick a language, enter credentials
 * and a phone number for validation, enter the code received by SMS, accept terms, then sign up,
 * check address-book records, log in, update the push token and start the main activity. Each
 * server step is started through the SBBLoginHandler singleton. Its result comes back through one
 * of the on...Result callbacks here, which shows the next screen or an error dialog whose retry
 * button repeats the same step. The visible screen is persisted as an SBBLoginState under
 * PEF.SBB_LOGIN_STATE, so onCreate and the back key resume or step back from it. Fields carry
 * values between screens: the domain's country code, the typed phone number, the validation code
 * and the validation method.
 */
package com.oblezo.android.pico.login.sbb;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.ixlator.android.cmmsclient.data.DomainListObject;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.notification.NotificationUtils;
import com.oblezo.android.pico.BasePicoActivity;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.gcm.GCMWrapper;
import com.oblezo.android.pico.genericlogin.LoginGuiListener.ResultState;
import com.oblezo.android.pico.language.LanguageManager;
import com.oblezo.android.pico.language.LanguageManager.DomainLanguage;
import com.oblezo.android.pico.listadapter.ChooseLanguageAdapter;
import com.oblezo.android.pico.listadapter.SBBDomainSelectionAdapter;
import com.oblezo.android.pico.login.BaseCmmsLoginActivity;
import com.oblezo.android.pico.login.BaseCmmsLoginActivity.ErrorType;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.paltel.PaltelCountryCodeListAdapter;
import com.oblezo.android.pico.paltel.PaltelErrorAndMessageHandler.ErrorButtonCallBack;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.preferences.Prefs2.PEF;
import com.oblezo.android.pico.preferences.Prefs2.PF;
import com.oblezo.android.pico.sms.SmsReader;
import com.oblezo.android.pico.ui.ProgressDialogExtended;
import com.oblezo.mvutil.ui.GUIUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class SBBLoginActivity extends BaseCmmsLoginActivity implements SBBLoginGuiListener {

    private static final String TAG = "SBBLoginActivity";
    /**
     * Placeholder text in the signup screen's info label that setNumberTag replaces with the typed
     * phone number.
     */
    private static final String NUMBER_TAG = "NUMBER_TAG";

    /**
     * Sent with every validate request and retry; starts as "SMS" and switches to "IVR" when the
     * user answers yes in the already-installed dialog.
     */
    private String validateMethod = "SMS";
    /**
     * Set when the signup button is pressed, and reused by the terms screen's confirm button so
     * signup runs with the code typed before the terms were shown.
     */
    private String validationCode;
    private boolean showLoginError = false;
    /**
     * Re-entry guard for the phone field's watcher, which rewrites the text it is watching.
     */
    private boolean isNumberFormatted = false;
    /**
     * Set true on the country screen and false on the validate screen.
     */
    private boolean inCountrySelectionScreen;
    /**
     * Upper-cased region code of the tapped domain; the validate screen turns it into a dialing
     * prefix for colouring the phone number.
     */
    private String countryCodeSelection;
    private String countryCode;
    /**
     * Set once the terms page has finished loading; the progress dialog's cancel listener reads it
     * to decide whether to go back to the signup screen.
     */
    boolean webpageConnected = false;
    /**
     * Phone number exactly as typed on the validate screen, before any '+' is added; shown on the
     * signup screen.
     */
    private String phoneNumber;
    /**
     * Country region codes currently shown in the country list; replaced on every search so a
     * tapped position indexes the filtered list.
     */
    List<String> list;

    /**
     * Persisted under PEF.SBB_LOGIN_STATE by each show...Screen method and read back in onCreate
     * and onKeyDown. COUNTRY_SELECTION is not written in this class; onCreate handles it like
     * DOMAIN_SELECTION.
     */
    public enum SBBLoginState {

	    SPLASH,
	    DOMAIN_SELECTION,
	    COUNTRY_SELECTION,
	    LANGAUGE_SELECTION,
	    VALIDATE,
	    TC,
	    SIGNUP
    }

	@Override
    protected void onCreate(Bundle savedInstanceState) {
	// Assigned before super.onCreate so the value is already in place while the base class runs
	// its own onCreate.
	showTitleBar = false;
	super.onCreate(savedInstanceState);

	NotificationUtils.getInstance().setRegisterState(false);
	// The splash layout stays visible under the progress dialog until the first callback replaces
	// it with a screen.
	setContentView(R.layout.splash);
	
	
	// reset paltel parameter
	Prefs2.setString(PF.PALTEL_VALIDATE_LANDLINE, "");
	Prefs2.setString(PF.PALTEL_VALIDATE_MOBILE, "");
	Prefs2.setString(PF.PALTEL_VALIDATE_DOMAIN, "");
	Prefs2.setString(PF.PALTEL_VALIDATE_PASSKEY, "");
	// Address-book access defaults to allowed on every start of this activity.
	Prefs2.setBoolean(PF.PALTEL_ALLOW_ADDRESSBOOK, true);

	showProgressDialog();

	// init cmms
	initCMMS(this, false);
	// GCM is started here so that updatePushToken, which runs after a successful login, can read a
	// registration id.
	GCMWrapper.getInstance().initGCM(getString(R.string.c2dm_sender_id));

	// set SBBLoginHandler call back
	SBBLoginHandler.getInstance().setLoginGuiListener(this);

	if (!checkOfflineMode()) {
	    // Restores the screen the user last reached. For example, an app closed on the code-entry
	    // screen reopens on SIGNUP without any server call.
	    SBBLoginState state = (SBBLoginState) Prefs2.getEnum(PEF.SBB_LOGIN_STATE);

	    Log.d(TAG, "SBB Login state = " + state);

	    switch (state) {
		// A logged-in user skips all selection screens: retrieve languages, then language
		// resources, then login, each chained by its callback.
		case SPLASH:

		    // CMMS logged in == false => need to login
		    if (Prefs2.getBoolean(PF.CMMS_LOGGED_IN)) {
			    SBBLoginHandler.getInstance().runRetrieveClientLanauges();
		    } else {
			    SBBLoginHandler.getInstance().runGetDomains();
		    }
		    break;
		case DOMAIN_SELECTION:
		    SBBLoginHandler.getInstance().runGetDomains();
		    break;
		case COUNTRY_SELECTION:
			SBBLoginHandler.getInstance().runGetDomains();
			break;
		case LANGAUGE_SELECTION:
			// Only the nettv domain has a language-selection screen; other domains fetch language
			// resources straight away.
			if (getString(R.string.nettv_domain).equals(Prefs2.getString(PF.UPC_DOMAIN))) {
				SBBLoginHandler.getInstance().runRetrieveClientLanauges();
			} else {
				SBBLoginHandler.getInstance().runGetClientLanguageResources();
			}
		    break;
		case VALIDATE:
		    // The last three states rebuild their screen with no server call. Fields set on
		    // earlier screens, such as phoneNumber, countryCodeSelection and validationCode, start
		    // out null in a new instance.
		    showValidateScreen();
		    break;
		case TC:
		    showTCScreen();
		    break;
		case SIGNUP:
		    showSignupScreen();
		    break;
	    }
	}
    }

    @Override
    public void onGetDomainList(ResultState resultState, List<DomainListObject> domainListData) {
		Log.d(TAG, "onGetDomainList resultState: " + resultState);

		if (resultState == ResultState.SUCCESS) {
		    showDomainSelectionScreen(domainListData);
		} else {
		    // show error
		    handleErrors(ErrorType.CONNECTION_ERROR, new ErrorButtonCallBack() {

			@Override
			public void onRetryClick() {
			    showProgressDialog();
			    SBBLoginHandler.getInstance().runGetDomains();
			}

				@Override
				public void onOkClick() {
					PicoStartTab.closeApplication(true);

				}
			}, -1);
		}
    }

    @Override
    public void onGetClientLanguageResourcesResult(ResultState resultState) {
		Log.d(TAG, "onGetClientLanguageResourcesResult resultState: " + resultState);

		if (resultState == ResultState.SUCCESS) {
		    if (Prefs2.getBoolean(PF.CMMS_LOGGED_IN)) {
			SBBLoginHandler.getInstance().runLogin();
		    } else {
				showValidateScreen();
		    }

		} else {
		    // show error
		    handleErrors(ErrorType.CONNECTION_ERROR, new ErrorButtonCallBack() {

			@Override
			public void onRetryClick() {
			    showProgressDialog();
			    SBBLoginHandler.getInstance().runGetClientLanguageResources();

			}

				@Override
				public void onOkClick() {
					PicoStartTab.closeApplication(true);
				}
			}, -1);
		}
    }

    @Override
    public void onRetrieveClientLanguagesResult(ResultState resultState) {
		Log.d(TAG, "onGetClientLanguageResourcesResult resultState: " + resultState);

		if (resultState == ResultState.SUCCESS) {
		    if (Prefs2.getBoolean(PF.CMMS_LOGGED_IN)) {
			SBBLoginHandler.getInstance().runGetClientLanguageResources();
		    } else {
				showLanguageSelectionScreen();
		    }

		} else {
		    // show error
		    handleErrors(ErrorType.CONNECTION_ERROR, new ErrorButtonCallBack() {

			@Override
			public void onRetryClick() {
			    showProgressDialog();
			    SBBLoginHandler.getInstance().runRetrieveClientLanauges();

			}

				@Override
				public void onOkClick() {
					PicoStartTab.closeApplication(true);
				}
			}, -1);
		}
    }

    @Override
    public void onValidateResult(ResultState resultState, int errorCode, boolean alreadyInstalled, String extra) {
		Log.d(TAG, "onValidateResult resultState: " + resultState);

		if (alreadyInstalled) {
		    alreadyInstealledMessage();
		} else if (resultState == ResultState.SUCCESS) {
		    hideProgressDialog();
		    showSignupScreen();
		} else {
		    handleErrors(ErrorType.VALIDATION_ERROR, new ErrorButtonCallBack() {

				@Override
				public void onRetryClick() {
				    showProgressDialog();

				    SBBLoginHandler.getInstance().runValidate(validateMethod);
				}

				@Override
				public void onOkClick() {
				}
		    }, errorCode);
		}

    }

    @Override
    public void onReSendResult(ResultState resultState, int errorCode) {
		Log.d(TAG, "onReSendResult resultState: " + resultState);

		if (resultState == ResultState.SUCCESS) {
		    showSignupScreen();
		} else {

		    handleErrors(ErrorType.SIGNUP_ERROR, new ErrorButtonCallBack() {

				@Override
				public void onRetryClick() {
				    showProgressDialog();
				    SBBLoginHandler.getInstance().runResendCode();
				}

				@Override
				public void onOkClick() {
				}
		    }, errorCode);
		}

    }

    @Override
    public void onSignupResult(String phoneNumber, ResultState resultState, int errorCode) {
		Log.d(TAG, "onSignupResult resultState: " + resultState);
		if (resultState == ResultState.SUCCESS) {
		    Prefs.setRememberMe(true);
		    Prefs2.setBoolean(PF.CMMS_LOGGED_IN, true);
		    SBBLoginHandler.getInstance().runCheckAddressBookRecords();
		} else {
		    handleErrors(ErrorType.SIGNUP_ERROR, new ErrorButtonCallBack() {

			@Override
			public void onRetryClick() {
			    showProgressDialog();
			    SBBLoginHandler.getInstance().runSignup();

			}

				@Override
				public void onOkClick() {
				}
			}, errorCode);
		}
    }

    /**
     * Compares GCM's current registration id with the token saved after the last confirmed update,
     * and calls the server only when they differ. The saved token is written only in
     * onUpdatePushTokenResult, so a failed update is tried again on the next login.
     */
    private void updatePushToken() {

	String token = GCMWrapper.getInstance().getRegistrationId();

	if (token != null) {
	    // set token to saved pref file
	    Prefs.setDeviceRegistrationID(token);

	    // check with the saved token
	    String oldToken = Prefs2.getString(PF.PALTEL_PUSH_TOKEN);

	    if (! token.equals(oldToken)) {
		SBBLoginHandler.getInstance().runUpdatePushToken(token);
	    } else {
		Log.d(TAG, "push token without change: " + token);
		// device token wasn't changed
		hideProgressDialog();
		// Resetting to SPLASH makes the next launch take the logged-in branch of onCreate instead
		// of reopening a sign-in screen.
		Prefs2.setEnum(PEF.SBB_LOGIN_STATE, SBBLoginState.SPLASH);
		startMainActivity();
	    }

	} else {
	    Log.d(TAG, "no push token");
	    // With no registration id yet, retry restarts GCM and calls this method again; OK closes
	    // the application.
	    handleErrors(ErrorType.UPDATE_PUSH_TOKEN_ERROR, new ErrorButtonCallBack() {

			@Override
			public void onRetryClick() {
			    showProgressDialog();
			    GCMWrapper.getInstance().initGCM(SBBLoginActivity.this.getString(R.string.c2dm_sender_id));
			    updatePushToken();
			}

			@Override
			public void onOkClick() {
			    PicoStartTab.closeApplication(true);
			}
	    }, -1);
	}
    }

    @Override
    public void onUpdatePushTokenResult(ResultState resultState, int errorCode) {
		Log.d(TAG, "onUpdatePushTokenResult resultState: " + resultState);
	
		if (resultState == ResultState.SUCCESS) {
		    // save push token
		    String token = GCMWrapper.getInstance().getRegistrationId();
	
		    Log.d(TAG, "push token: " + token);
	
		    Prefs2.setString(PF.PALTEL_PUSH_TOKEN, token);
	
		    hideProgressDialog();
		    Prefs2.setEnum(PEF.SBB_LOGIN_STATE, SBBLoginState.SPLASH);
		    startMainActivity();
		} else {
	
		    handleErrors(ErrorType.UPDATE_PUSH_TOKEN_ERROR, new ErrorButtonCallBack() {
	
			@Override
			public void onRetryClick() {
			    showProgressDialog();
			    SBBLoginHandler.getInstance().runUpdatePushToken();
			}
	
				@Override
				public void onOkClick() {
					PicoStartTab.closeApplication(true);
				}
			}, errorCode);
		}
    }

    @Override
    public void onAddressBookRecordsResult(ResultState resultState, int errorCode) {
		Log.d(TAG, "onAddressBookRecordsResult resultState: " + resultState);
		hideProgressDialog();
		if (resultState == ResultState.SUCCESS) {
		    SBBLoginHandler.getInstance().runLogin();
		} else {
		    handleErrors(ErrorType.ADDRESS_BOOK_ERROR, new ErrorButtonCallBack() {
	
			@Override
			public void onRetryClick() {
			    showProgressDialog();
			    SBBLoginHandler.getInstance().runCheckAddressBookRecords();
			}
	
				@Override
				public void onOkClick() {
				}
			}, errorCode);
		}
    }


    @Override
    public void onLoginResult(ResultState resultState, int errorCode) {
		Log.d(TAG, "onLoginResult resultState: " + resultState);

		if (resultState == ResultState.SUCCESS) {
		    // update push token
			updatePushToken();
		} else {

			ErrorButtonCallBack callBack = new ErrorButtonCallBack() {

				@Override
				public void onRetryClick() {
					showProgressDialog();
					SBBLoginHandler.getInstance().runLogin();
				}

				@Override
				public void onOkClick() {

					showProgressDialog();
					
					Prefs2.setBoolean(PF.CMMS_LOGGED_IN, false);
					SBBLoginHandler.getInstance().runGetDomains();
				}
			};

			// Error code 13 has its own handler; 5 and every other code, for example 7, use the
			// error-5 handler, and both get the same retry and OK actions.
			switch (errorCode) {

			case 5:
				handleLoginError5(callBack);
				break;

			case 13:
				handleLoginError13(callBack);
				break;

			default:
				handleLoginError5(callBack);
				break;
			}
		}
    }

    @Override
    protected void onDestroy() {
		super.onDestroy();
		// Unregisters the SMS receiver registered by the signup screen so it does not stay
		// registered after this activity is destroyed.
		SmsReader.removeSmsBroadcastReceiver(this);
    }

    /**
     * Shows only the domains whose isVisible() is true. Adapter positions match indices in the
     * filtered list, so with input [A visible, B hidden, C visible] the screen shows [A, C] and a
     * tap on position 1 selects C.
     */
    private void showDomainSelectionScreen(List<DomainListObject> domainListData) {
		hideProgressDialog();
		setContentView(R.layout.sbb_domain_selection);
		Prefs2.setEnum(PEF.SBB_LOGIN_STATE, SBBLoginState.DOMAIN_SELECTION);
	
		final ListView domainListView = (ListView) findViewById(R.id.sbb_domain_list_view);
	
		final Button continueButton = (Button) findViewById(R.id.sbb_domain_selected_confirm_button);
		
		final ArrayList <DomainListObject> domainListObjectToShow = new ArrayList <DomainListObject>();
		for (DomainListObject domainListObject : domainListData) 
		{
			if (domainListObject.isVisible())
			{			
				domainListObjectToShow.add(domainListObject);
			}
		}
		for (DomainListObject dom : domainListObjectToShow)
		{
			Log.d(TAG, "domain name = "+dom.getDomainName());
		}
		final SBBDomainSelectionAdapter sbbDomainSelectionAdapter = new SBBDomainSelectionAdapter(this,domainListObjectToShow,R.color.sbb_domain_slection_screen_selection_row_color);
		
		domainListView.setAdapter(sbbDomainSelectionAdapter);
		domainListView.setOnItemClickListener(new OnItemClickListener() {
		    @Override
		    public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
		    	view.setSelected(true);
		    	sbbDomainSelectionAdapter.setSelectedPosition(position);
		    	sbbDomainSelectionAdapter.notifyDataSetChanged();
		    	Log.d(TAG, "domain name chosen pos = "+position);
		    	Log.d(TAG, "domain name chosen = "+domainListObjectToShow.get(position).getDomainName());
		    	// The domain is stored and read back, and CmmsApi gets it on the tap itself, so
		    	// calls made after Continue already use the chosen domain. A null read falls back
		    	// to the default domain name resource.
		    	Prefs2.setString(PF.UPC_DOMAIN, domainListObjectToShow.get(position).getDomainName());
			    String dominName = Prefs2.getString(PF.UPC_DOMAIN);
				if (dominName == null) {
					dominName = AndroidAdapter.getContext().getString(R.string.default_domain_name);
				}
				CmmsApi.setDomainName(dominName);
		    	countryCodeSelection = domainListObjectToShow.get(position).getCountryCode();
		    	// Upper-cased, e.g. "de" becomes "DE", to match the region codes PhoneNumberUtil
		    	// uses when the validate screen looks up the dialing code.
		    	countryCodeSelection = countryCodeSelection.toUpperCase();
		    	// Continue is enabled by the first tap, so the stored domain and country code are
		    	// set before Continue can be pressed.
		    	continueButton.setEnabled(true);
		    	
		    }
	
		});
		continueButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The same nettv split as in onCreate: nettv goes to language selection, other
				// domains fetch resources and then reach the validate screen.
				if (getString(R.string.nettv_domain).equals(Prefs2.getString(PF.UPC_DOMAIN))) {
					showProgressDialog();
					SBBLoginHandler.getInstance().runRetrieveClientLanauges();
				} else {
					showProgressDialog();
					SBBLoginHandler.getInstance().runGetClientLanguageResources();
				}
			}
		});
		domainListView.setVisibility(View.VISIBLE);
    }
    private void showLanguageSelectionScreen() {
		hideProgressDialog();
		setContentView(R.layout.sbb_language_selection);
		Prefs2.setEnum(PEF.SBB_LOGIN_STATE, SBBLoginState.LANGAUGE_SELECTION);
	
		final ListView langListView = (ListView) findViewById(R.id.sbb_language_list_view);
	
		
		final Button continueButton = (Button) findViewById(R.id.sbb_language_selected_confirm_button);
		
		final List <DomainLanguage> list = LanguageManager.getInstance().getDomainLanguages();
		// The adapter is given the current language id along with the list of domain languages.
		final ChooseLanguageAdapter sbbLanguageSelectionAdapter = new ChooseLanguageAdapter(this,list,LanguageManager.getInstance().getCurrentLanguageID(),R.color.language_selection_screen_selection_row_color,true);
		
		langListView.setAdapter(sbbLanguageSelectionAdapter);
		langListView.setOnItemClickListener(new OnItemClickListener() {
		    @Override
		    public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
		    	DomainLanguage lang = list.get(position);
		    	com.oblezo.mvutil.Log.d(TAG, "lang choosen = "+lang.languageCode);
		    	view.setSelected(true);
		    	sbbLanguageSelectionAdapter.setSelectedPosition(position);
		    	sbbLanguageSelectionAdapter.notifyDataSetChanged();
		    	continueButton.setEnabled(true);		    			    	
		    }
	
		});
		continueButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
		
				showProgressDialog();
			
				// The code comes from the adapter's selected position, so it is the row marked as
				// selected in the list.
				String langCode = list.get(sbbLanguageSelectionAdapter.getSelectedPosition()).languageCode;
				
				Log.d(TAG, "Language code = "+langCode);
				
				// save the chosen language code
				Prefs2.setString(PF.USER_CHOSEN_LANGUAGE, langCode);
				
				// run get client language resources
				SBBLoginHandler.getInstance().runGetClientLanguageResources();
				
			}
		});
		
		langListView.setVisibility(View.VISIBLE);
    }
    
    /**
     * Lists supported phone regions; tapping one stores it in countryCode and opens the validate
     * screen. The persisted state is DOMAIN_SELECTION, so a restart from here fetches the domain
     * list.
     */
    private void showCountrySelectionScreen(){
		inCountrySelectionScreen = true;
		setContentView(R.layout.sbb_country_selection);
		Prefs2.setEnum(PEF.SBB_LOGIN_STATE, SBBLoginState.DOMAIN_SELECTION);
		ListView lv = (ListView) findViewById(R.id.country_selection_lv);
		list = getCountryList("");
	
	
		PaltelCountryCodeListAdapter adapter = new PaltelCountryCodeListAdapter(this, list);
		
		lv.setAdapter(adapter);
	
	
		lv.setOnItemClickListener(new OnItemClickListener() {
		    @Override
		    public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
		    	// Uses the field list, which the search watcher replaces, so the position refers
		    	// to the list as currently filtered.
		    	countryCode = list.get(position);
		    	showValidateScreen();
		    }
		});
	
		final EditText searchEditText = (EditText) findViewById(R.id.contact_list_search_et);
	
		/**Filter countries by search text*/
		searchEditText.addTextChangedListener(new TextWatcher() {
		    /**Actual filtering is here*/
		    @Override
		    public void afterTextChanged(Editable s) {
		    	
		    	// Every text change rebuilds the list and sets a new adapter instead of filtering
		    	// the old one.
		    	String searchText = searchEditText.getText().toString();
		    	list = getCountryList(searchText);
		    	PaltelCountryCodeListAdapter adapter = new PaltelCountryCodeListAdapter(SBBLoginActivity.this, list);
		    	lv.setAdapter(adapter);
		    }
	
		    /**Ignor*/
		    @Override
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	
		    }
	
		    /**Ignor*/
		    @Override
		    public void onTextChanged(CharSequence s, int start, int before, int count) {
	
		    }
		});
    }
    
	/**
	 * An empty filter returns every supported region; any other filter keeps regions whose display
	 * name in the default locale or whose dialing code contains it, ignoring case. For example,
	 * "44" keeps GB through its code 44, while "+44" matches no code because the code strings have
	 * no '+'. The filter must not be null.
	 */
	private List getCountryList(final String filter) 
	{
		Set<String> countries = PhoneNumberUtil.getInstance().getSupportedRegions();
		List<String> list = new ArrayList<String>();
		if (filter.equals(""))
		{
			list.addAll(countries);
		}else
		{
			// dont add if not applicable to filter
			for (String country : countries)
			{
				// match by country name or dialing code
				Locale locale = new Locale("", country);
				if (locale.getDisplayCountry().toLowerCase().contains(filter.toLowerCase()) || String.valueOf(PhoneNumberUtil.getInstance().getCountryCodeForRegion(country)).toLowerCase().contains(filter.toLowerCase()))
				{
					list.add(country);
				}	
			}
		}
		//sort
		Comparator<String> comparator = new Comparator<String>()
		{
			@Override
			public int compare(String str1, String str2)
			{
				Locale locale1 = new Locale("", str1);
				Locale locale2 = new Locale("", str2);
				// Orders by display country name with plain String.compareTo, so the order is
				// case-sensitive and not locale-aware.
				return locale1.getDisplayCountry().compareTo(locale2.getDisplayCountry());
			}
		};
		Collections.sort(list, comparator);
		return list;
	}
    
    /**
     * Loads the terms page behind a progress dialog. If that dialog is cancelled before the page
     * has finished, for example with the back key, the user goes back to the signup screen.
     */
    private void showTCScreen() {
		hideProgressDialog();
		setContentView(R.layout.sbb_terms_and_conditions);
		Prefs2.setEnum(PEF.SBB_LOGIN_STATE, SBBLoginState.TC);
	
		final WebView tcWebView = (WebView) findViewById(R.id.sbb_tc_webView);
		final Button confirmButton = (Button) findViewById(R.id.sbb_tc_confirm_button);
		confirmButton.setOnClickListener(new OnClickListener() {
	
		    @Override
		    public void onClick(View v) {
			// Accepting the terms is saved, so a later signup from the code-entry screen skips
			// this screen.
			Prefs2.setBoolean(PF.UPC_T_AND_C, true);
			showProgressDialog();
			// Runs signup with the code typed on the signup screen before the terms were shown.
			SBBLoginHandler.getInstance().runSignup(validationCode);
	
		    }
		});
	
		String webViewUrl = getString(R.string.url_summery_tc);
		tcWebView.requestFocus(View.FOCUS_DOWN);
		tcWebView.loadUrl(webViewUrl);
		final ProgressDialogExtended pd = new ProgressDialogExtended(this);
	
		pd.setMessage(getString(R.string.progress_dialog_connection_msg));
		pd.setTitle(getString(R.string.progress_dialog_connection_title));
	
		pd.setOnCancelListener(new OnCancelListener() {
	
		    @Override
		    public void onCancel(DialogInterface dialog) {
			if (!webpageConnected) {
			    showSignupScreen();
			}
	
		    }
	
		});
		pd.show();
	
		tcWebView.setWebViewClient(new WebViewClient() {
	
		    @Override
		    public void onPageFinished(android.webkit.WebView view, String url) {
	
			super.onPageFinished(view, url);
			// 0 is a fully transparent color, so the layout background shows through the page.
			view.setBackgroundColor(0);
			// Set before pd.cancel() so the cancel listener sees the page as loaded and stays on
			// this screen.
			webpageConnected = true;
			pd.cancel();
	
			if (BasePicoActivity.isRTLProblematicDevice()) 
			{
			    // On devices that isRTLProblematicDevice reports, an empty dialog is shown and
			    // dismissed at once, and focus is then returned to the web view.
			    final AlertDialog.Builder alertDialog = new AlertDialog.Builder(SBBLoginActivity.this);
    			final Dialog dialog = alertDialog.create();
    			dialog.show();
    			dialog.dismiss();
    			tcWebView.requestFocus();
			}
		    }
	
		});
    }
    
    /**
     * Yes switches to IVR, sends the validation again and opens the code-entry screen at once,
     * without waiting for the result. No only closes the dialog, leaving the user on the validate
     * screen. The dialog title is empty.
     */
    private void alreadyInstealledMessage() {
	hideProgressDialog();
	DialogInterface.OnClickListener allowButton = new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int id) {
		dialog.cancel();
		validateMethod = "IVR";
		SBBLoginHandler.getInstance().runValidate(validateMethod);
		showSignupScreen();
	    }
	};
	DialogInterface.OnClickListener dontAllowButton = new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int id) {
		dialog.cancel();
	    }
	};

	String title = "";
	String text = getString(R.string.application_already_installde);

	GUIUtils.createAlertDialog(this, title, text, dontAllowButton, getString(R.string.no), allowButton, getString(R.string.yes), android.R.drawable.ic_dialog_alert);

    }

    /**
     * Both buttons continue to the validate screen; only Allow writes true to the address-book
     * permission.
     */
    private void AddressBookMessage() {
	DialogInterface.OnClickListener allowButton = new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int id) {
		dialog.cancel();
		Prefs2.setBoolean(PF.PALTEL_ALLOW_ADDRESSBOOK, true);
		showValidateScreen();
	    }
	};
	DialogInterface.OnClickListener dontAllowButton = new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int id) {
		dialog.cancel();
		showValidateScreen();
	    }
	};

	String title = getString(R.string.address_book_access);
	String text = getString(R.string.address_book_access_msg);

	GUIUtils.createAlertDialog(this, title, text, dontAllowButton, getString(R.string.dont_allow), allowButton, getString(R.string.allow), android.R.drawable.ic_dialog_alert);

    }

    private void showValidateScreen() {
	inCountrySelectionScreen = false;
	hideProgressDialog();
	setContentView(R.layout.sbb_login_validate);
	Prefs2.setEnum(PEF.SBB_LOGIN_STATE, SBBLoginState.VALIDATE);
	fixLayout();
	// Dialing code of the domain's region, e.g. "DE" gives 49 and so "49", computed once per
	// screen build and used by the phone field's colouring.
	String countryCodeForRegion = String.valueOf(PhoneNumberUtil.getInstance().getCountryCodeForRegion(countryCodeSelection));

	final Button login = (Button) findViewById(R.id.sbb_login_confirm_button);
	// Only the user-name field enables login; password and phone are checked when login is
	// pressed.
	login.setEnabled(false);

	final EditText userNameET = (EditText) findViewById(R.id.sbb_sbb_login_username_value_et);
	final EditText passEt = (EditText) findViewById(R.id.sbb_login_pass_value_et);
	final EditText mobileEt = (EditText) findViewById(R.id.sbb_login_phone_number_value_et);
	
	// Added before the demo prefill below, so that setText fires this watcher and enables login
	// when the prefilled user name is non-empty.
	userNameET.addTextChangedListener(new TextWatcher() {

	    @Override
	    public void onTextChanged(CharSequence s, int start, int before, int count) {
	    }

	    @Override
	    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	    }

	    @Override
	    public void afterTextChanged(Editable s) {
			boolean enabled = !userNameET.getText().toString().equals("");
			login.setEnabled(enabled);
	    }
	});

	// demo purpose: the demo account is a build setting, empty unless a build gives one
	if (Prefs2.getString(PF.UPC_DOMAIN).equals("nettv")) {
		userNameET.setText(getString(R.string.sbb_demo_user_name_nettv));
		passEt.setText(getString(R.string.sbb_demo_password));
		mobileEt.setText(getString(R.string.sbb_demo_phone_number));
	} else {
	    userNameET.setText(getString(R.string.sbb_demo_user_name));
	    passEt.setText(getString(R.string.sbb_demo_password));
	    mobileEt.setText(getString(R.string.sbb_demo_phone_number));
	}
	// Added after the prefill, so the prefilled number is only recoloured after its first edit.
	mobileEt.addTextChangedListener(new TextWatcher() {

	    @Override
	    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	    }

	    @Override
	    public void onTextChanged(CharSequence s, int start, int before, int count) {
	    }

	    @Override
	    public void afterTextChanged(Editable s) {
		Log.d(TAG, "afterTextChanged : " + s);
		// guard against re-entry while the text is replaced with its colored form
		if (! isNumberFormatted) {
		    // s.clear() and s.append() below call afterTextChanged again; the flag makes those
		    // inner calls do nothing.
		    isNumberFormatted = true;
		    int textColor = getResources().getColor(R.color.sbb_textview_text_color);
		    // getColor returns an ARGB int, and "%X" gives eight hex digits when the alpha byte is
		    // not zero; dropping the first two leaves RRGGBB for the HTML font tag. For example,
		    // 0xFF1A2B3C gives "FF1A2B3C" and then "1A2B3C".
		    String textColorString = String.format("%X", textColor).substring(2);
		    int numberColor = getResources().getColor(R.color.sbb_selected_text_color);
		    String numberColorString = String.format("%X", numberColor).substring(2);

		    // With prefix "49", the text "+4917012345" is rebuilt as "+49" in the text color
		    // followed by "17012345" in the number color. Text without that prefix is coloured
		    // entirely in the number color.
		    if (s.toString().startsWith("+" + countryCodeForRegion)) {
			String numberText = "<font color='#" + textColorString + "'>" + "+" + countryCodeForRegion + "</font>";
			String fullNumberText = numberText + "<font color='#" + numberColorString + "'>" + s.toString().substring(("+" + countryCodeForRegion).length()) + "</font>";
			s.clear();
			Log.d(TAG, "Full number string1: " + fullNumberText);
			s.append(Html.fromHtml(fullNumberText));
		    } else {
			String fullNumberText = "<font color='#" + numberColorString + "'>" + s.toString() + "</font>";
			s.clear();
			Log.d(TAG, "Full number string2: " + fullNumberText);
			s.append(Html.fromHtml(fullNumberText));
		    }
		    isNumberFormatted = false;
		}
	    }
	});

	// Puts the cursor after the prefilled number.
	mobileEt.setSelection(mobileEt.getText().length());

	login.setOnClickListener(new OnClickListener() {

	    @Override
	    public void onClick(View v) {
			String userName = userNameET.getText().toString();
			String mobileNumber = mobileEt.getText().toString();
			// Stored as typed, before the '+' is added, and shown later by the signup screen.
			phoneNumber = mobileNumber;
			String passKey = passEt.getText().toString();
			String language = Locale.getDefault().getLanguage();
	
			String country = null;
			// parse below gets no default region, so a number must carry '+' to resolve to a
			// country. For example, "41791234567" becomes "+41791234567"; an empty field stays
			// empty.
			if( !mobileNumber.isEmpty() && mobileNumber.charAt(0) != '+')
				mobileNumber = "+" + mobileNumber;
			
			PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
	
			Phonenumber.PhoneNumber numberProto;
			boolean isValid = false;
			try {
				numberProto = phoneUtil.parse(mobileNumber, "");
				isValid = phoneUtil.isValidNumber(numberProto);
				country = phoneUtil.getRegionCodeForNumber(numberProto);
			} catch (NumberParseException e) {
			}
	
			// The empty-field check comes before the validity check, so a blank form reports empty
			// fields rather than an invalid number.
			if (! userName.equals("") && ! mobileNumber.equals("") && ! passKey.equals("")) 
			{
				if (isValid) 
				{
				    GUIUtils.closeKeyBoard(SBBLoginActivity.this, login);
					showProgressDialog();
					// The language sent is the device locale's language, not the one chosen on the
					// language screen.
					SBBLoginHandler.getInstance().runValidate(userName, mobileNumber, passKey, country, language, validateMethod);	    				
				}else 
				{
				    handleErrors(ErrorType.VALIDATE_FIELD_ERROR);
				}
		    } else {
			handleErrors(ErrorType.EMPTY_FIELD_ERROR);
		    }
	    }
	});

    }

    /**
     * Code-entry screen. The signup button is enabled while the field is non-empty. The field is
     * prefilled from a matching SMS already in the inbox, and a receiver is registered to fill it
     * from incoming SMS. Resend asks for a new code, and its success rebuilds this screen.
     */
    private void showSignupScreen() {
		// Back on this screen sets this flag to false again.
		Prefs2.setBoolean(PF.PALTEL_SIGNUP_SCREEN, true);
		hideProgressDialog();
		setContentView(R.layout.sbb_login_signup);
		Prefs2.setEnum(PEF.SBB_LOGIN_STATE, SBBLoginState.SIGNUP);
	
		final Button signup = (Button) findViewById(R.id.sbb_signup_confirm_button);
		signup.setEnabled(false);
	
		final TextView infoValue = (TextView) findViewById(R.id.sbb_signup_info_value_tv);
		infoValue.setText(setNumberTag(infoValue.getText().toString()));
	
		final EditText inputET = (EditText) findViewById(R.id.sbb_signup_input_et);
		inputET.addTextChangedListener(new TextWatcher() {
	
		    @Override
		    public void onTextChanged(CharSequence s, int start, int before, int count) {
		    }
	
		    @Override
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		    }
	
		    @Override
		    public void afterTextChanged(Editable s) {
	
		    	boolean enabled = !inputET.getText().toString().equals("");
		    	signup.setEnabled(enabled);
		    }
		});
	
		signup.setOnClickListener(new OnClickListener() {
	
		    @Override
		    public void onClick(View v) {
	
			String validationCodeInput = inputET.getText().toString();
	
			if (!validationCodeInput.equals("")) {
	
			    // The receiver is removed before the code is sent so an arriving SMS cannot change
			    // the field afterwards.
			    SmsReader.removeSmsBroadcastReceiver(SBBLoginActivity.this);
			    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			    imm.hideSoftInputFromWindow(inputET.getWindowToken(), 0);
			    showProgressDialog();
			    validationCode = validationCodeInput;
	
			    // Users who accepted the terms earlier sign up directly; others see the terms
			    // screen first, whose confirm button runs signup with the stored validationCode.
			    if (Prefs2.getBoolean(PF.UPC_T_AND_C)) {
					SBBLoginHandler.getInstance().runSignup(validationCode);
			    } else {
					showTCScreen();
			    }
			} else {
			    handleErrors(ErrorType.EMPTY_FIELD_ERROR);
			}
		    }
		});
	
		String[] patternsList = AndroidAdapter.getContext().getResources().getStringArray(R.array.sms_patterns_array);
		String uuidFormatPattern = AndroidAdapter.getContext().getResources().getString(R.string.sms_pattern_uuid_format);
		String patternResult = SmsReader.getPatternFromNativeSmsList(patternsList, uuidFormatPattern);
	
		// Only a non-empty match replaces the field's text.
		if (patternResult != null && ! patternResult.equals("")) {
		    inputET.setText(patternResult);
		}
		// Registered on each call of this method; onDestroy, the back key and the signup button
		// remove it.
		SmsReader.addSmsBroadcastReceiver(this,inputET);
	
		Button reSend = (Button) findViewById(R.id.sbb_signup_resend_button);
		reSend.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View arg0) {
		    	showProgressDialog();
		    	SBBLoginHandler.getInstance().runResendCode();
		    }
		});
    }

    /**
     * Back while logged in ends the process. Otherwise the persisted state picks the previous
     * step: language → domains; validate → languages for nettv, domains for others; terms →
     * validate; signup → validate, after dropping the SMS receiver. These cases return true and
     * consume the key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
	boolean result = true;

	if (keyCode == KeyEvent.KEYCODE_BACK) {

	    if (Prefs2.getBoolean(PF.CMMS_LOGGED_IN)) {
		// on back in case of logged in : kill the app
		NotificationUtils.getInstance().removeRegisterState();
		android.os.Process.killProcess(android.os.Process.myPid());
	    } else {
		SBBLoginState state = (SBBLoginState) Prefs2.getEnum(PEF.SBB_LOGIN_STATE);

		Log.d(TAG, "SBB Login state back key = " + state);

		switch (state) {
		    case SPLASH:
			break;
		    case DOMAIN_SELECTION:
			break;
		    case LANGAUGE_SELECTION:
		    SBBLoginHandler.getInstance().runGetDomains();
			return result;
		    case VALIDATE:
				if (getString(R.string.nettv_domain).equals (Prefs2.getString(PF.UPC_DOMAIN))) {
				    SBBLoginHandler.getInstance().runRetrieveClientLanauges();
				} else {
				    SBBLoginHandler.getInstance().runGetDomains();
				}
			return result;
		    case TC:
			showValidateScreen();
			return result;
		    case SIGNUP:
			SmsReader.removeSmsBroadcastReceiver(this);
			Prefs2.setBoolean(PF.PALTEL_SIGNUP_SCREEN, false);
			showValidateScreen();
			return result;
		}
	    }
	}

	// Reached by any key other than back, and by back in SPLASH, DOMAIN_SELECTION or
	// COUNTRY_SELECTION, which then get the base class handling.
	NotificationUtils.getInstance().removeRegisterState();

	result = super.onKeyDown(keyCode, event);

	return result;
    }

    @Override
    protected void setBtnTextColor(final Button btn, final int btnColor) {
	// The btnColor argument is ignored: every button passed here gets the button_color resource,
	// read as a string and parsed.
	btn.setTextColor(Color.parseColor(getString(R.color.button_color)));
    }

    private String setNumberTag(String text) {
	// NUMBER_TAG in the layout text is replaced with the number entered on the validate screen.
	// phoneNumber is set only by the login button; a screen restored after a restart shows none.
	return text.replace(NUMBER_TAG, phoneNumber != null ? phoneNumber : "");
    }
}
