/*
 * Builds the settings screen and wires each row to stored preferences, login commands or another
 * activity. onCreate inflates the layout and registers three CallBackHandler listeners. It hides
 * rows whose feature flag (a boolean string resource or a stored preference) is off, then lets
 * each init method set up its own row, so a toggle writes Prefs or Prefs2 and often starts a login
 * or logout through MVPhoneCommands. The listeners can be called from any thread, so they post
 * their view refreshes to the inherited handler, and onDestroy unregisters them. Three AsyncTasks
 * do the network work: CmmsLogoutTask reports the logout before local data is wiped,
 * CheckForUpdatesTask asks the keep-alive service whether a newer version exists, and ResetTask
 * re-authenticates, resets the service, logs out, waits on a shared static lock for the unregister
 * callback, and then logs in again.
 */
package com.oblezo.android.pico;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.ixlator.android.cmmsclient.data.JsonManagerException;
import com.ixlator.android.cmmsclient.data.KeepAliveResponse;
import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.contentProvider.DBTables;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.notification.NotificationUtils;
import com.oblezo.android.pico.c2dm.C2dmUtils;
import com.oblezo.android.pico.cmms.CmmsKeepAliveManager;
import com.oblezo.android.pico.cms.CmsKeepAliveManager;
import com.oblezo.android.pico.data.Enums;
import com.oblezo.android.pico.data.SipParams;
import com.oblezo.android.pico.genericlogin.LoginClassification;
import com.oblezo.android.pico.intentservice.ConnectivityService;
import com.oblezo.android.pico.keypad.CallsTable;
import com.oblezo.android.pico.language.LanguageManager;
import com.oblezo.android.pico.login.BasePicoStart;
import com.oblezo.android.pico.login.ConnectionManager;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.login.UPCDialogActivity;
import com.oblezo.android.pico.login.UPCEmbeddedBrowserActivity;
import com.oblezo.android.pico.login.UPCLoginActivity;
import com.oblezo.android.pico.login.UpdateManager;
import com.oblezo.android.pico.net.NetUtils;
import com.oblezo.android.pico.paltel.CMMSAdderessBookRecords;
import com.oblezo.android.pico.paltel.PaltelErrorAndMessageHandler;
import com.oblezo.android.pico.policy.CmsParamsManager;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.preferences.PrefsEnum;
import com.oblezo.android.pico.receivers.OutCallReceiver;
import com.oblezo.android.pico.social.SocialManager;
import com.oblezo.android.pico.ui.ACSwitch;
import com.oblezo.android.pico.ui.ErrorHandler;
import com.oblezo.android.pico.uicallbacks.CallBackHandler;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.network.NetworkUtils;
import com.oblezo.mvutil.ui.GUIUtils;
import com.oblezo.ws.hostlynx.services.commons.cos.DistributionUserCOS;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BAuthenticateResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;
import com.oblezo.ws.hostlynx.services.integration.client.v2.ReactivateServiceResultWrapper;
import com.oblezo.ws.manager.CmsAttributeWrapper;
import com.oblezo.ws.manager.CmsWrapper;

/**
 * Provides access to: {@link SupportActivity} - {@link AboutContentActivity} -
 * {@link NetworkSettingsActivity}
 */
public class SettingsActivity extends BasePicoActivity {

	/**
	 * Log tag for the address-book sync error, the CmmsLogoutTask failure, the reset unregister
	 * timeout and the update check.
	 */
	private static final String TAG = "Settings";

	/**
	 * Menu item id matched in onMenuItemSelected; onCreateOptionsMenu here adds no items of its
	 * own, so a match depends on items added by the base class.
	 */
	private static final int EXIT = 113;

	/**
	 * Status line filled by updateUPCStatusTV; the number view below is filled by
	 * updateDisplayName, and both must be assigned before either method runs.
	 */
	private TextView upcStatusTV;
	private TextView upcNumberTV;
	/**
	 * Shared by CmmsLogoutTask and CheckForUpdatesTask through showProgressDialog and
	 * hideProgressDialog; null means no dialog is showing, which lets repeated show or hide calls
	 * do nothing harmful.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Lock and wait/notify monitor shared between ResetTask's background thread and the logout
	 * callback it installs; being static, it is one object for every instance of this activity.
	 */
	private static final Object waitFlag = new Object();

	/**
	 * Registered in onCreate and unregistered in onDestroy; when notified it re-runs
	 * initPelephoneIn so the row's colour and texts follow the stored enabled flag, and posting to
	 * handler moves that view work off the caller's thread.
	 */
	CallBackHandler.PelephoneInCallback pelephoneInCallback = new CallBackHandler.PelephoneInCallback() {

		@Override
		public void onChange(boolean inUse) {
			// The refresh is skipped silently when handler is null, so a change that arrives then
			// is only shown once the row is rebuilt.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						initPelephoneIn();
					}
				});
			}
		}
	};

	/**
	 * Fired after a login state change, including the one the phone-mode switch reports from its
	 * worker thread; it refreshes the network status, the status line, the call interception text
	 * and the displayed number together.
	 */
	CallBackHandler.LoginStateChangeGUI loginStateChangeGUI = new CallBackHandler.LoginStateChangeGUI() {
		@Override
		public void loginStateChangeGUI() {
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						updateNetworkStatusGUI();
						updateUPCStatusTV();
						updateCallInterceptionText();
						updateDisplayName();
					}
				});
			}
		}
	};

	/**
	 * Fired when a login response arrives; it only re-reads the last stored billing message, so
	 * the billing row shows the latest text without reopening the screen.
	 */
	CallBackHandler.LoginStateChangeResponse loginStateChangeResponse = new CallBackHandler.LoginStateChangeResponse() {

		@Override
		public void LoginStateChangeResponse() {
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						// billing
						updateBillingLayout();
					}
				});
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);

		// Each registration here has a matching unregister call in onDestroy; dropping either side
		// leaves the static handler holding callbacks into a destroyed activity.
		CallBackHandler.registerLoginStateChangeGUICallBack(loginStateChangeGUI);
		// billing
		CallBackHandler.registerLoginStateChangeResponse(loginStateChangeResponse);

		CallBackHandler.registerPelephoneInCallback(pelephoneInCallback);

		// Controls only the About and Help buttons further down.
		boolean tabMode = PicoUtils.getStringBoolean(R.string.enable_tab_mode);

		LinearLayout statusLayout = (LinearLayout) findViewById(R.id.settings_status_layout);
		upcStatusTV = (TextView) findViewById(R.id.settings_statusTV);
		upcNumberTV = (TextView) findViewById(R.id.settings_my_numberTV);
		// Runs before the flag below decides whether the status block is visible, so the texts are
		// filled either way.
		updateUPCStatusTV();

		if (PicoUtils.getStringBoolean(R.string.upc_settings_status_enabled)) {
			statusLayout.setVisibility(View.VISIBLE);
		} else {
			statusLayout.setVisibility(View.GONE);
		}

		// Must run before the init methods: initCallInterception skips its row when this already
		// set it GONE, while initRingtone, initStunOption and others set visibility again, so the
		// last write wins (for example the call ringtone row reappears when the CMS enables custom
		// ringtones even if its string flag is false).
		hideDisabledRows();

		initStartupOption();
		initStunOption();
		initNumberManipulationOption();
		initHomeAndGoOption();
		initCallInterception();
		initPhoneMode();
		init3GMode();
		initRingtone();
		initBalance();
		initLanguage();
		initFacebook();
		initNlp();
		initCMMS();
		initPelephoneIn();

		/*
		 * Full Terms And Condition
		 */
		startActivityOnButtonClick(R.id.Button_fulltc, UPCEmbeddedBrowserActivity.class,
				PicoUtils.getStringBoolean(R.string.upc_settings_fulltc_enabled), UPCEmbeddedBrowserActivity.EmbeddedType.FULLTC);

		/*
		 * Full Terms And Condition, second variant
		 */
		startActivityOnButtonClick(R.id.Button_fulltc_pelephone, PelephoneTCActivity.class,
				PicoUtils.getStringBoolean(R.string.enable_settings_option_terms_and_conditions_pelephone));

		// The returned button is kept so its label can have key phrases replaced further down; the
		// button is enabled only when the web page address resource is non-empty.
		Button WebPageButton = startActivityOnButtonClick(R.id.Button_webpage, WebPageActivity.class,
				!getString(R.string.web_page_address).equals(""));

		// Shown unless every account field is read-only and hidden, or whenever the app runs
		// standalone; hideDisabledRows applies the same condition to the whole row.
		startActivityOnButtonClick(R.id.Button_account_settings, AccountActivity.class,
				!PicoUtils.checkAllSettingsVisibilitiesAre(DistributionUserCOS.FieldVisibilityStatus.READ_ONLY_HIDDEN)
						|| PicoUtils.isStandAlone());

		// Enabled only when the stored video setting is USER_CONTROLLED; any other enum value
		// keeps the button off.
		boolean videoSettings = Prefs2.getEnum(Prefs2.PEF.VIDEO_SETTING) == Enums.UserControlled.USER_CONTROLLED;
		startActivityOnButtonClick(R.id.Button_video_settings, VideoSettingsActivity.class, videoSettings);


		startActivityOnButtonClick(R.id.Button_network_settings, NetworkSettingsActivity.class,
				CmsParamsManager.isCplUserControlled());

		startActivityOnButtonClick(R.id.Button_codec_settings, CodecActivity.class,
				PicoUtils.getStringBoolean(R.string.enable_codec_settings));

		// Reset asks for confirmation with its own button labels; proceeding runs
		// resetButtonclick, which starts a new ResetTask.
		Button resetButton = (Button) findViewById(R.id.Button_reset_settings);
		resetButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				createValidationPopup(resetButtonclick, R.string.reset_confirm_popup_title, R.string.reset_confirm_popup_msg,
						R.string.reset_confirm_popup_proceed, R.string.reset_confirm_popup_cancel);
			}
		});

		startActivityOnButtonClick(R.id.Button_app_man_settings, AuthenticateUserActivity.class, true);

		startActivityOnButtonClick(R.id.Button_support, SupportActivity.class, !getString(R.string.support_email).equals(""));

		startActivityOnButtonClick(R.id.Button_audio_engine_settings, AudioEngineSettingsActivity.class,
				PicoUtils.getStringBoolean(R.string.enable_audio_engine_settings_screen));

		startActivityOnButtonClick(R.id.Button_viral_settings, ViralDistributionActivity.class);

		// The string flag picks which About activity opens; in both cases the button is only
		// enabled in tab mode.
		Class aboutClass;
		if (PicoUtils.getStringBoolean(R.string.upc_settings_use_about)) {
			aboutClass = UPCAboutContentActivity.class;
		} else {
			aboutClass = AboutContentActivity.class;
		}
		startActivityOnButtonClick(R.id.Button_about_settings, aboutClass, tabMode);

		// Both branches pass HELP_SETTINGS; only the activity that receives it differs.
		if (PicoUtils.getStringBoolean(R.string.upc_settings_use_help)) {
			startActivityOnButtonClick(R.id.Button_help_settings, UPCEmbeddedBrowserActivity.class, tabMode,
					UPCEmbeddedBrowserActivity.EmbeddedType.HELP_SETTINGS);
		} else {
			startActivityOnButtonClick(R.id.Button_help_settings, UPCDialogActivity.class, tabMode,
					UPCEmbeddedBrowserActivity.EmbeddedType.HELP_SETTINGS);
		}

		Button shutdownButton = startActivityOnButtonClick(R.id.Button_shutdown, ExitActivity.class);

		Button logoutButton = (Button) findViewById(R.id.Button_logout_settings);
		// Integer.valueOf throws NumberFormatException if the resource is not an integer. 0, 1 and
		// 2 select standby, shutdown or logout in setExitbutton; -1 hides the logout button; any
		// other number shows it but a click does nothing.
		final int exitMethod = Integer.valueOf(getString(R.string.method_exit_screen_on_close_button));
		final boolean useExitScreenOnClose = PicoUtils.getStringBoolean(R.string.use_exit_screen_on_close_button);
		final boolean useSecondLogout = PicoUtils.getStringBoolean(R.string.use_second_logout_button_on_settings);
		// With the exit screen in use, the shutdown row shows and the logout row hides; otherwise
		// the logout row shows, and its button also needs exitMethod other than -1.
		setViewVisible(shutdownButton, useExitScreenOnClose);
		setViewVisible(findViewById(R.id.LinearLayout_shutdown), useExitScreenOnClose);
		setViewVisible(logoutButton, !useExitScreenOnClose && exitMethod != -1);
		setViewVisible(findViewById(R.id.LinearLayout_logout_settings), !useExitScreenOnClose);

		logoutButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				setExitbutton(exitMethod);
			}
		});

		// The second-logout flag overrides the visibility set above: both rows and the logout
		// button become visible, and the shutdown button too when the exit screen is in use.
		if (useSecondLogout) {
			if (useExitScreenOnClose) {
				shutdownButton.setVisibility(View.VISIBLE);
			}
			logoutButton.setVisibility(View.VISIBLE);
			findViewById(R.id.LinearLayout_logout_settings).setVisibility(View.VISIBLE);
			findViewById(R.id.LinearLayout_shutdown).setVisibility(View.VISIBLE);

			// setOnClickListener replaces any listener the shutdown button already has, so in this
			// mode it runs the logout confirmation instead of opening ExitActivity.
			shutdownButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					exitLogout();
				}
			});
		}

		// The layout's label may contain key phrases that are replaced with app details before
		// display.
		String header = PicoUtils.replaceKeyPhrasesWithAppInfo(WebPageButton.getText().toString());
		WebPageButton.setText(header);

		Button updateButton = (Button) findViewById(R.id.Button_update_settings);
		updateButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				// A new task is created per click because an AsyncTask can only be executed once.
				new CheckForUpdatesTask().execute();
			}
		});

		// Fills the billing text now; later updates come through loginStateChangeResponse.
		updateBillingLayout();

		displayInformationBar();
	}

	/**
	 * Maps the integer from the method_exit_screen_on_close_button resource to an exit flow: for
	 * example "2" parses to 2 and opens the sign-out confirmation, while any value outside 0 to 2
	 * leaves the click without effect.
	 */
	private void setExitbutton(int exitMethod) {
		switch (exitMethod) {
		case 0: // standby
			exitStandBy();
			break;
		case 1: // exit
			exitShutdown();
			break;
		case 2: // logout
			exitLogout();
			break;
		default:
			break;
		}
	}

	/**
	 * Standby confirmation: on proceed it drops the cached customer id and user name unless
	 * remember-me is set, then closes the app passing the negated remember-me flag, so a
	 * remembered user keeps that argument false.
	 */
	private void exitStandBy() {
		DialogInterface.OnClickListener proceedAction = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();

				// clean cachedUserNameId and cachedUserNumber if app not
				// rememberMe
				if (!Prefs.getRememberMe()) {
					Prefs.setCustomerId(null);
					Prefs.setUserName(null);
				}
				PicoStartTab.closeApplication(!Prefs.getRememberMe());
			}
		};

		createValidationPopup(proceedAction, R.string.exit_warning_standby_title, R.string.exit_warning_standby_msg);
	}

	/**
	 * Shutdown confirmation: same clean-up of cached id and name as standby, but closeApplication
	 * always gets true whatever the remember-me setting.
	 */
	private void exitShutdown() {
		DialogInterface.OnClickListener proceedAction = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
				Prefs.getUsername();

				// clean cachedUserNameId and cachedUserNumber if app not
				// rememberMe
				if (!Prefs.getRememberMe()) {
					Prefs.setCustomerId(null);
					Prefs.setUserName(null);
				}
				PicoStartTab.closeApplication(true);
			}
		};

		createValidationPopup(proceedAction, R.string.exit_warning_shutdown_title, R.string.exit_warning_shutdown_msg);
	}

	/**
	 * Sign-out confirmation; when CMMS is enabled the server is told first and logout() runs from
	 * CmmsLogoutTask.onPostExecute, otherwise logout() runs at once.
	 */
	private void exitLogout() {
		DialogInterface.OnClickListener proceedAction = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();

				if (PicoUtils.getStringBoolean(R.string.cmms_enable)) {
					showProgressDialog();
					new CmmsLogoutTask().execute();
				} else {
					logout();
				}
			}
		};

		createValidationPopup(proceedAction, R.string.exit_warning_signout_title, R.string.exit_warning_signout_msg);
	}

	/**
	 * Wipes local data in a fixed order: call history, the XMPP database tables and XMPP
	 * preferences, then the stored login.
	 */
	private void logout() {
		CallsTable.getInstance().removeCalls(null, 0);

		DBTables.getInstance().clear();
		XMPPAdapter.getInstance().clearPrefs();

		Prefs.setRememberMe(false);
		// The customer id is read here before the next line clears it; swapping the two lines
		// would mark a null id as not activated instead of the real one.
		Prefs.setActivated(Prefs.getCustomerId(), false);
		Prefs.setCustomerId(null);
		Prefs.setDeviceRegistrationID(null);
		Prefs.setUserName(null);

		// Static registration is read from the CMS attributes before closing so closeApplication
		// can act on it.
		boolean isStaticRegistrationEnabled = CmsAttributeWrapper.getInstance().isStaticRegistrationEnabled();
		PicoStartTab.closeApplication(true, true, isStaticRegistrationEnabled, true);
	}

	/**
	 * Three-argument confirmation dialog with the generic proceed and cancel labels; the cancel
	 * listener is empty, so cancelling triggers nothing from this class and only the proceed
	 * listener does work.
	 */
	private void createValidationPopup(DialogInterface.OnClickListener proceedAction, int titleRef, int messageRef) {
		DialogInterface.OnClickListener cancelAction = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

			}
		};

		String title = getString(titleRef);
		String msg = getString(messageRef);
		String proceedActionButton = getString(R.string.exit_warning_proceed);
		String cancelActionButton = getString(R.string.exit_warning_cancel);

		GUIUtils.createAlertDialog(this, title, msg, cancelAction, cancelActionButton, proceedAction, proceedActionButton,
				getPopUpErrorIcon());
	}

	/**
	 * Built when the activity object is created, so it exists before onCreate attaches it to the
	 * reset button; each confirmation starts a separate ResetTask.
	 */
	private DialogInterface.OnClickListener resetButtonclick = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			new ResetTask().execute();
		}
	};

	/**
	 * Only hides rows and never makes one visible, so a row that a layout defines as GONE stays
	 * GONE unless an init method later shows it.
	 */
	private void hideDisabledRows() {


		boolean test = false;

		if (test) {
			hideDisabledRow(R.id.LinearLayout_application_on, true);
			hideDisabledRow(R.id.LinearLayout_3g_on, true);
			hideDisabledRow(R.id.LinearLayout_status, true);
			hideDisabledRow(R.id.LinearLayout_my_number, true);
			hideDisabledRow(R.id.linearLayout_call_interception, true);
			hideDisabledRow(R.id.linearLayout_startup, true);

			hideDisabledRow(R.id.LinearLayout_network_settings, true);

			hideDisabledRow(R.id.LinearLayout_codec_settings, true);

			hideDisabledRow(R.id.linearLayout_video, true);
			hideDisabledRow(R.id.LinearLayout_billing, true);

			hideDisabledRow(R.id.LinearLayout_pelephone_in, true);

			hideDisabledRow(R.id.LinearLayout_help_settings, true);
			hideDisabledRow(R.id.LinearLayout_reset_settings, true);
			hideDisabledRow(R.id.LinearLayout_app_man_settings, true);
			hideDisabledRow(R.id.LinearLayout_support, true);
			hideDisabledRow(R.id.LinearLayout_fulltc, true);
			hideDisabledRow(R.id.LinearLayout_fulltc_pelephone, true);
			hideDisabledRow(R.id.LinearLayout_about_settings, true);

			hideDisabledRow(R.id.LinearLayout_viral_settings, true);

			hideDisabledRow(R.id.LinearLayout_shutdown, true);
			hideDisabledRow(R.id.LinearLayout_logout_settings, true);


			hideDisabledRow(R.id.linearLayout_number_manipulation, true);


			hideDisabledRow(R.id.LinearLayout_call_ringtone, true);
			hideDisabledRow(R.id.LinearLayout_chat_ringtone, true);

			hideDisabledRow(R.id.LinearLayout_facebook, true);

			hideDisabledRow(R.id.linearLayout_home_and_go, true);

			hideDisabledRow(R.id.linearLayout_cmms, true);

			hideDisabledRow(R.id.LinearLayout_account, true);

			hideDisabledRow(R.id.LinearLayout_webpage, true);

			hideDisabledRow(R.id.LinearLayout_audioenginesettings, true);

			hideDisabledRow(R.id.linearLayout_stun, true);

			hideDisabledRow(R.id.LinearLayout_update_settings, true);

		} else {
			// Each of these rows is hidden when its boolean string resource reads false; rows
			// whose resource reads true keep the visibility they have in the layout.
			hideDisabledRow(R.id.LinearLayout_application_on, R.string.enable_settings_option_phone_mode);
			hideDisabledRow(R.id.LinearLayout_3g_on, R.string.enable_settings_option_3g_mode);
			hideDisabledRow(R.id.LinearLayout_status, R.string.enable_settings_option_phone_status);
			hideDisabledRow(R.id.LinearLayout_my_number, R.string.enable_settings_option_phone_number);
			hideDisabledRow(R.id.linearLayout_call_interception, R.string.enable_settings_option_call_interception);
			hideDisabledRow(R.id.linearLayout_startup, R.string.enable_settings_option_auto_startup);

			hideDisabledRow(R.id.LinearLayout_network_settings, R.string.enable_settings_option_network_settings);

			hideDisabledRow(R.id.LinearLayout_codec_settings, R.string.enable_codec_settings);

			// The video row needs both conditions: the stored setting USER_CONTROLLED and the
			// resource flag, so either one false hides it.
			boolean videoSettings = Prefs2.getEnum(Prefs2.PEF.VIDEO_SETTING) == Enums.UserControlled.USER_CONTROLLED;
			hideDisabledRow(R.id.linearLayout_video,
					videoSettings && PicoUtils.getStringBoolean(R.string.enable_settings_option_video_settings));
			// billing
			hideDisabledRow(R.id.LinearLayout_billing, !getString(R.string.billing_sip_register_header).equals(""));

			// This row is kept only for one login branding type; every other type hides it.
			hideDisabledRow(R.id.LinearLayout_pelephone_in,
					LoginClassification.getLoginBrandingType() == LoginClassification.LoginBrandingType.PELEPHONE_CLIENT);

			hideDisabledRow(R.id.LinearLayout_help_settings, R.string.enable_settings_option_help);
			hideDisabledRow(R.id.LinearLayout_reset_settings, R.string.enable_settings_option_reset);
			hideDisabledRow(R.id.LinearLayout_app_man_settings, R.string.enable_settings_option_service_management);
			hideDisabledRow(R.id.LinearLayout_support, R.string.enable_settings_option_support_email);
			hideDisabledRow(R.id.LinearLayout_fulltc, R.string.enable_settings_option_terms_and_conditions);
			hideDisabledRow(R.id.LinearLayout_fulltc_pelephone, R.string.enable_settings_option_terms_and_conditions_pelephone);
			hideDisabledRow(R.id.LinearLayout_about_settings, R.string.enable_settings_option_about);
			hideDisabledRow(R.id.LinearLayout_viral_settings, R.string.enable_settings_option_viral_distribution);

			hideDisabledRow(R.id.LinearLayout_shutdown, R.string.use_exit_screen_on_close_button);

			hideDisabledRow(R.id.linearLayout_number_manipulation, R.string.enable_settings_option_number_manipulation);

			hideDisabledRow(R.id.LinearLayout_call_ringtone, R.string.enable_call_ringtone_settings);
			hideDisabledRow(R.id.LinearLayout_chat_ringtone, R.string.enable_chat_ringtone_settings);

			hideDisabledRow(R.id.LinearLayout_facebook, R.string.enable_facebook_settings);

			hideDisabledRow(R.id.linearLayout_home_and_go, R.string.enable_home_and_go);
			hideDisabledRow(R.id.linearLayout_cmms, R.string.enable_invite_settings);
			// Same account condition as the account button in onCreate, so the row and its button
			// are hidden or enabled together.
			hideDisabledRow(R.id.LinearLayout_account, !PicoUtils
					.checkAllSettingsVisibilitiesAre(DistributionUserCOS.FieldVisibilityStatus.READ_ONLY_HIDDEN)
					|| PicoUtils.isStandAlone());

			hideDisabledRow(R.id.LinearLayout_webpage, !getString(R.string.web_page_address).equals(""));
			hideDisabledRow(R.id.LinearLayout_audioenginesettings, R.string.enable_audio_engine_settings_screen);

			// STUN row follows the stored enum only; initStunOption later sets its visibility
			// again from the same value.
			boolean stunSettings = Prefs2.getEnum(Prefs2.PEF.STUN_SETTING) == Enums.UserControlled.USER_CONTROLLED;
			hideDisabledRow(R.id.linearLayout_stun, stunSettings);

			// if clicking settings button leads to signout flow
			hideDisabledRow(R.id.LinearLayout_logout_settings, !PicoUtils.getStringBoolean(R.string.use_exit_screen_on_close_button));
			// hide/show the update button
			hideDisabledRow(R.id.LinearLayout_update_settings, PicoUtils.getStringBoolean(R.string.use_update_button));
		}
	}

	/**
	 * Formats the last billing text stored by the SIP layer; a null or empty value leaves whatever
	 * the view already shows.
	 */
	private void updateBillingLayout() {
		TextView billingMessageTV = (TextView) findViewById(R.id.settings_billing_message_TV);
		String billingMessage = Prefs2.getString(Prefs2.PF.BILLING_LAST_SIP_MESSAGE);
		if (billingMessage != null && !billingMessage.equals("")) {
			// Order matters: "balance-due:12 currency:EUR" becomes "balance due:12 currency:EUR",
			// then "balance due:12EUR", then "balance due: 12EUR"; spacing the colons first would
			// break the " currency:" match.
			billingMessage = billingMessage.replace("-", " ").replace(" currency:", "").replace(":", ": ");
			billingMessageTV.setText(billingMessage);
		}
	}

	/**
	 * Resource overload: reads the boolean string resource and hides the row when it is false.
	 */
	private void hideDisabledRow(int refView, int refIsEnabled) {
		View view = findViewById(refView);
		// hide the whole row if the feature is disabled
		if (!PicoUtils.getStringBoolean(refIsEnabled)) {
			view.setVisibility(View.GONE);
		}
	}

	/**
	 * Boolean overload for conditions computed by the caller; true leaves visibility unchanged.
	 */
	private void hideDisabledRow(int refView, boolean isEnabled) {
		View view = findViewById(refView);
		// hide the whole row if the feature is disabled
		if (!isEnabled) {
			view.setVisibility(View.GONE);
		}
	}

	/**
	 * Does nothing when the app id resource is empty, so the row keeps its layout state; otherwise
	 * the label offers logout when any token is stored (even an empty one) and login when it is
	 * null.
	 */
	private void initFacebook() {
		if (!getString(R.string.facebook_app_id).equals("")) {
			LinearLayout facebookButton = (LinearLayout) findViewById(R.id.LinearLayout_facebook_fill);

			String token = Prefs2.getString(Prefs2.PF.FACEBOOK_TOKEN);
			TextView statusTv = (TextView) findViewById(R.id.status_facebook);
			if (token != null) {
				statusTv.setText(getString(R.string.facebook_logout));
			} else {
				statusTv.setText(getString(R.string.facebook_login));
			}

			facebookButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View view) {
					// The callback is a static field on FacebookActivity, replaced on every click;
					// it rebuilds this row through handler after the login state changes.
					FacebookActivity.callback = new FacebookActivity.FacebookCallback() {
						@Override
						public void onChange(boolean isLoggedIn) {
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										initFacebook();
									}
								});
							}
						}
					};

					startActivity(new Intent(SettingsActivity.this, FacebookActivity.class));
				}
			});
		}
	}

	/**
	 * Callback type stored in NotificationUtils.nlpCallback so the NLP row can be rebuilt when the
	 * notification state changes.
	 */
	public static interface NlpCallback {
		public void onchange();
	}

	private void initNlp() {
		// Installs a callback that re-runs initNlp directly, on whatever thread NotificationUtils
		// calls it from; onDestroy sets the static field back to null so no destroyed activity is
		// reached.
		NotificationUtils.nlpCallback = new NlpCallback() {
			@Override
			public void onchange() {
				initNlp();
			}
		};

		LinearLayout nlpButton = (LinearLayout) findViewById(R.id.LinearLayout_nlp);

		// The row shows only while the stored flag is set; confirming removes the NLP notification
		// and reloads the CMMS keep-alive configuration.
		if (Prefs2.getBoolean(Prefs2.PF.PEERLESS_NLP)) {
			nlpButton.setVisibility(View.VISIBLE);
			nlpButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View view) {
					GUIUtils.areYouSurePopup(SettingsActivity.this, getString(R.string.nlp_reset_title),
							getString(R.string.nlp_reset_text), new GUIUtils.ExecuteAreYouSure() {

								@Override
								public void executeOnYes() {
									NotificationUtils.getInstance().removeNotificationNlp();
									CmmsKeepAliveManager.reloadConfiguration();
								}

								@Override
								public void executeOnNo() {
								}
							}, getString(R.string.yes), getString(R.string.no));
				}
			});
		} else {
			nlpButton.setVisibility(View.GONE);
		}
	}

	/**
	 * The call ringtone row shows when either the resource flag or the CMS custom-ringtone
	 * attribute is on; the chat row depends on its resource only. Both open RingtoneActivity, and
	 * the XMPP_RING extra tells it chat (true) from call (false).
	 */
	private void initRingtone() {
		LinearLayout callRingtoneLayout = (LinearLayout) findViewById(R.id.LinearLayout_call_ringtone);
		if (PicoUtils.getStringBoolean(R.string.enable_call_ringtone_settings)
				|| CmsAttributeWrapper.getInstance().isCustomRingtoneEnabled()) {
			callRingtoneLayout.setVisibility(View.VISIBLE);
			Button callRingtoneButton = (Button) findViewById(R.id.Button_call_ringtone);
			callRingtoneButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					startActivity(new Intent(SettingsActivity.this, RingtoneActivity.class).putExtra("XMPP_RING",
							false));
				}
			});
		} else {
			callRingtoneLayout.setVisibility(View.GONE);
		}

		LinearLayout chatRingtoneLayout = (LinearLayout) findViewById(R.id.LinearLayout_chat_ringtone);
		if (PicoUtils.getStringBoolean(R.string.enable_chat_ringtone_settings)) {
			chatRingtoneLayout.setVisibility(View.VISIBLE);
			Button chatRingtoneButton = (Button) findViewById(R.id.Button_chat_ringtone);
			chatRingtoneButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View view) {
					startActivity(new Intent(SettingsActivity.this, RingtoneActivity.class).putExtra("XMPP_RING",
							true));
				}
			});
		} else {
			chatRingtoneLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows the current language name inside the button label, coloured with the chosen_language
	 * colour through an HTML font span that Html.fromHtml turns into a styled label.
	 */
	private void initLanguage() {
		LinearLayout languageLayout = (LinearLayout) findViewById(R.id.LinearLayout_choose_language);
		if (PicoUtils.getStringBoolean(R.string.enable_choose_language_settings)) {
			languageLayout.setVisibility(View.VISIBLE);
			Button languageButton = (Button) findViewById(R.id.Button_choose_language);
			CharSequence language = LanguageManager.getInstance().getCurrentLanguageDisplayname();

			String langaugeText = getString(R.string.settings_choose_language) + " <font color='"
					+ getResources().getColor(R.color.chosen_language) + "'>" + language + "</font>";

			languageButton.setText(Html.fromHtml(langaugeText), TextView.BufferType.SPANNABLE);

			languageButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View view) {
					startActivity(new Intent(SettingsActivity.this, ChooseLanguageActivity.class));
				}
			});
		} else {
			languageLayout.setVisibility(View.GONE);
		}
	}

	// balance
	private void initBalance() {

		// Shown only when the balance flag is on and the stored domain equals the nettv_domain
		// string; a null stored domain fails equals and hides the row.
		LinearLayout balanceLayout = (LinearLayout) findViewById(R.id.LinearLayout_balance);
		if (PicoUtils.getStringBoolean(R.string.enable_balance_settings)
				&& getString(R.string.nettv_domain).equals(Prefs2.getString(Prefs2.PF.UPC_DOMAIN))) {
			balanceLayout.setVisibility(View.VISIBLE);
			Button balanceButton = (Button) findViewById(R.id.Button_balance);
			balanceButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View view) {
					startActivity(new Intent(SettingsActivity.this, BalanceActivity.class));
				}
			});
		} else {
			balanceLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Rebuilt on every pelephoneInCallback; the click listener is set again each time, which
	 * simply replaces the previous one.
	 */
	private void initPelephoneIn() {
		LinearLayout colorLayout = (LinearLayout) findViewById(R.id.pelephone_in_layout_color);

		LinearLayout btn = (LinearLayout) findViewById(R.id.LinearLayout_pelephone_in);

		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				startActivity(new Intent(SettingsActivity.this, PelephoneInActivity.class));
			}
		});

		boolean enabled = Prefs2.getBoolean(Prefs2.PF.PELEPHONE_IN_ENABLED);

		TextView tv = (TextView) findViewById(R.id.in_screen_color_text);
		TextView title = (TextView) findViewById(R.id.in_screen_color_text_title);

		// The colour resources are read as text and handed to Color.parseColor, which throws
		// IllegalArgumentException for text it cannot parse.
		if (enabled) {
			title.setText(getString(R.string.pelephone_in_text_on_title));
			colorLayout.setBackgroundColor(Color.parseColor(getString(R.color.pelephone_on_color_bg)));
			tv.setText(getString(R.string.pelephone_in_text_on));
		} else {
			title.setText(getString(R.string.pelephone_in_text_off_title));
			colorLayout.setBackgroundColor(Color.parseColor(getString(R.color.pelephone_off_color)));
			tv.setText(getString(R.string.pelephone_in_text_off));
		}
	}

	// CMMS
	private void initCMMS() {
		// CMMS settings
		LinearLayout disterbutionLayout = (LinearLayout) findViewById(R.id.linearLayout_cmms);

		// Only the whole block follows the invite flag; the buttons below are wired either way.
		if (PicoUtils.getStringBoolean(R.string.enable_invite_settings)) {
			disterbutionLayout.setVisibility(View.VISIBLE);
		} else {
			disterbutionLayout.setVisibility(View.GONE);
		}

		Button inviteByEmail = (Button) findViewById(R.id.email_btn);
		inviteByEmail.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The invite method travels as the enum's name string, so the receiving activity
				// must read the INVITE_METHOD extra as a string.
				startActivity(new Intent(SettingsActivity.this, InviteActivity.class).putExtra("INVITE_METHOD",
						InviteActivity.InviteMethod.EMAIL.toString()));
			}
		});

		Button inviteBySms = (Button) findViewById(R.id.sms_btn);
		inviteBySms.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				startActivity(new Intent(SettingsActivity.this, InviteActivity.class).putExtra("INVITE_METHOD",
						InviteActivity.InviteMethod.SMS.toString()));
			}
		});

		LinearLayout addressBookLayout = (LinearLayout) findViewById(R.id.linearLayout_cmms_contacts);
		// The address-book row is always hidden here, yet its switch below is still loaded and
		// wired.
		addressBookLayout.setVisibility(View.GONE);

		ACSwitch addressBookCB = (ACSwitch) findViewById(R.id.settings_cmms_contacts_cb);
		boolean checked = Prefs2.getBoolean(Prefs2.PF.PALTEL_ALLOW_ADDRESSBOOK);
		addressBookCB.setChecked(checked);
		addressBookCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				// The choice is stored before any sync; unchecking only stores false and starts
				// nothing.
				Prefs2.setBoolean(Prefs2.PF.PALTEL_ALLOW_ADDRESSBOOK, isChecked);

				if (isChecked) {
					GUIUtils.createToast(SettingsActivity.this, (getString(R.string.settings_cmms_contacts_sync)));

					// The sync runs on a plain thread so the UI thread is not blocked; a
					// JsonManagerException is logged and the stored flag stays true.
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								CMMSAdderessBookRecords.getInstance().syncAddressBookRecords();
							} catch (JsonManagerException e) {
								Log.e(TAG, "CMMSAdderessBookRecords error", e);
							}

						}
					}).start();
				}
			}
		});
	}

	/**
	 * Logout report sent before local data is wiped; res starts true and turns false only when
	 * doInBackground catches a Throwable.
	 */
	private class CmmsLogoutTask extends AsyncTask<Void, Void, Void> {

		private boolean res = true;

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			SettingsActivity.this.hideProgressDialog();

			// On failure with the error popup enabled, the wipe and logout wait for the user's OK;
			// retry does nothing and leaves the user logged in. Without the popup flag a failure
			// takes the same path as success.
			if (!res && PicoUtils.getStringBoolean(R.string.show_logout_error_popup)) {
				PaltelErrorAndMessageHandler.handleConnectionError(SettingsActivity.this,
						new PaltelErrorAndMessageHandler.ErrorButtonCallBack() {

							@Override
							public void onRetryClick() {
							}

							@Override
							public void onOkClick() {
								Prefs2.clear();
								logout();
							}
						}, getString(R.string.exit_error_msg), getString(R.string.exit_error_title), true);
			} else {
				// clean all the saved preference by CMMS
				Prefs2.clear();

				logout();
			}
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				// use short timeouts
				CmmsApi.setLongTimeout(5000);
				CmmsApi.setShortTimeout(5000);

				// One branding type reports status 2 for the stored username, and the call's own
				// boolean becomes res; other types disconnect the social network only when a token
				// is stored, and res stays true unless an exception occurs.
				if (LoginClassification.getLoginBrandingType() == LoginClassification.LoginBrandingType.PELEPHONE_CLIENT) {
					// report the client status on logout
					res = CmmsApi.updateClientStatus(Prefs2.getString(Prefs2.PF.PELEPHONE_USERNAME), 2);
				} else {
					if (Prefs2.getString(Prefs2.PF.FACEBOOK_TOKEN) != null) {
						CmmsApi.disconnectSocialNetwork(SocialManager.getInstance().getSocialType());
					}
				}
			} catch (Throwable t) {
				res = false;
				Log.e(TAG, "CmmsLogoutTask", t);
			}
			return null;
		}
	}

	/**
	 * The row and its switch exist only when the auto-startup mode may be changed; the switch
	 * writes the new mode straight to Prefs.
	 */
	private void initStartupOption() {
		LinearLayout startupLayout = (LinearLayout) findViewById(R.id.linearLayout_startup);
		startupLayout.setVisibility(Prefs.getEnableAutoStartupModeChange() ? View.VISIBLE : View.GONE);

		if (Prefs.getEnableAutoStartupModeChange()) {
			startupLayout.setVisibility(Prefs.getEnableAutoStartupModeChange() ? View.VISIBLE : View.GONE);
			ACSwitch useStartupCb = (ACSwitch) findViewById(R.id.settings_startup_cb);
			useStartupCb.setChecked(Prefs.isAutoStartupMode());
			useStartupCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					Prefs.setAutoStartupMode(isChecked);
				}
			});
			useStartupCb.setEnabled(Prefs.getEnableAutoStartupModeChange());
		}
	}

	/**
	 * Mirrors the stored local connection policy: only WIFI_ONLY and BOTH_NETWORKS leave the
	 * switch usable; NONE reads off and disabled, AUTOMATIC and THIRD_GENARATION_ONLY read on and
	 * disabled.
	 */
	private void init3GMode() {
		ACSwitch mobileDataOnOff = (ACSwitch) findViewById(R.id.settings_3g_on_off_cb);
		ConnectionManager.LocalConnectionPolicy localPolicy = Prefs.getLocalConnectionPolicy();
		switch (localPolicy) {
		case NONE:
			mobileDataOnOff.setEnabled(false);
			mobileDataOnOff.setChecked(false);
			break;
		case AUTOMATIC:
			mobileDataOnOff.setEnabled(false);
			mobileDataOnOff.setChecked(true);
			break;
		case WIFI_ONLY:
			mobileDataOnOff.setEnabled(true);
			mobileDataOnOff.setChecked(false);
			break;
		case THIRD_GENARATION_ONLY:
			mobileDataOnOff.setEnabled(false);
			mobileDataOnOff.setChecked(true);
			break;
		case BOTH_NETWORKS:
			mobileDataOnOff.setEnabled(true);
			mobileDataOnOff.setChecked(true);
			break;
		default:
			break;
		}
		// Attached after setChecked, so loading the stored state does not trigger a policy change
		// or login.
		mobileDataOnOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				// Checked maps to BOTH_NETWORKS and unchecked to WIFI_ONLY, so after any toggle
				// only those two policies are stored.
				if (isChecked) {
					Prefs.setLocalConnectionPolicy(ConnectionManager.LocalConnectionPolicy.BOTH_NETWORKS);
				} else {
					Prefs.setLocalConnectionPolicy(ConnectionManager.LocalConnectionPolicy.WIFI_ONLY);
				}

				// With an offline login the app is marked closed and restarted so the new policy
				// applies from startup; otherwise a fresh login runs on a worker thread to keep
				// the UI thread free.
				if (LoginManager.loginMethod == LoginClassification.LoginMethod.OFFLINE_LOGIN) {
					Prefs.setAppOpen(false);
					PicoUtils.restartApplication();
				} else {
					new Thread(new Runnable() {
						@Override
						public void run() {
							MVPhoneCommands.login();
						}
					}).start();
				}
			}
		});

	}

	/**
	 * Switch that puts the phone service online or offline; it shows the stored flag before the
	 * listener is attached, so loading the state logs nobody in or out.
	 */
	private void initPhoneMode() {
		ACSwitch applicationOnOff = (ACSwitch) findViewById(R.id.settings_application_on_off_cb);
		applicationOnOff.setChecked(Prefs.getEnableApllicationOnModeChange());
		applicationOnOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {

				// Runs on a worker thread: it stores the choice, clears the SIP ALG flag, adjusts
				// the push sign-out header, logs in or out, then notifies the GUI callbacks so
				// status views refresh through handler.
				new Thread(new Runnable() {
					@Override
					public void run() {
						Prefs.setEnableApllicationOnModeChange(isChecked);
						MVPhoneCommands.isSipAlgNetwork = false;
						if (isChecked) {
							C2dmUtils.removePushSignoutHeader();
							MVPhoneCommands.login();
						} else {
							C2dmUtils.addPushSignoutHeader();
							MVPhoneCommands.logout();
						}
						CallBackHandler.loginStateChangedGUI();
					}
				}).start();

			}

		});

	}

	/**
	 * The STUN row appears only for the USER_CONTROLLED setting; each toggle stores the flag and
	 * then asks the engine to update its STUN server, so the store must come first.
	 */
	private void initStunOption() {
		boolean stunEnabled = Prefs2.getEnum(Prefs2.PEF.STUN_SETTING) == Enums.UserControlled.USER_CONTROLLED;

		LinearLayout stunLayout = (LinearLayout) findViewById(R.id.linearLayout_stun);
		stunLayout.setVisibility(stunEnabled ? View.VISIBLE : View.GONE);

		if (stunEnabled) {
			ACSwitch stunCb = (ACSwitch) findViewById(R.id.settings_stun_cb);
			stunCb.setChecked(Prefs2.getBoolean(Prefs2.PF.STUN_ENABLED));
			stunCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					Prefs2.setBoolean(Prefs2.PF.STUN_ENABLED, isChecked);

					MVPhoneCommands.updateStunServer();
				}
			});
		}
	}

	/**
	 * Each toggle stores the selection and also sets NUMBER_MANIPULATION_INIT to true, marking
	 * that the user has made a choice.
	 */
	private void initNumberManipulationOption() {
		boolean numberManipulationEnabled = Prefs2.getBoolean(Prefs2.PF.NUMBER_MANIPULATION_VISIBLE);

		LinearLayout numberManipulationLayout = (LinearLayout) findViewById(R.id.linearLayout_number_manipulation);
		numberManipulationLayout.setVisibility(numberManipulationEnabled ? View.VISIBLE : View.GONE);

		if (numberManipulationEnabled) {
			ACSwitch numberManipulationCb = (ACSwitch) findViewById(R.id.settings_number_manipulation_cb);
			numberManipulationCb.setChecked(Prefs2.getBoolean(Prefs2.PF.NUMBER_MANIPULATION_SELECTED));
			numberManipulationCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					Prefs2.setBoolean(Prefs2.PF.NUMBER_MANIPULATION_SELECTED, isChecked);
					Prefs2.setBoolean(Prefs2.PF.NUMBER_MANIPULATION_INIT, true);
				}
			});
		}
	}

	/**
	 * A toggle resets the engine's login state to 0,0, marks it unregistered and logs in again; if
	 * the current connection fails the connectivity policy check, it logs out right away.
	 */
	private void initHomeAndGoOption() {
		boolean homeAndGoEnabled = PicoUtils.getStringBoolean(R.string.enable_home_and_go);

		LinearLayout homeAndGoLayout = (LinearLayout) findViewById(R.id.linearLayout_home_and_go);
		homeAndGoLayout.setVisibility(homeAndGoEnabled ? View.VISIBLE : View.GONE);

		if (homeAndGoEnabled) {
			ACSwitch homeAndGoCb = (ACSwitch) findViewById(R.id.settings_home_and_go_cb);
			homeAndGoCb.setChecked(Prefs2.getBoolean(Prefs2.PF.HOME_AND_GO_ENABLED));
			homeAndGoCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					Prefs2.setBoolean(Prefs2.PF.HOME_AND_GO_ENABLED, isChecked);
					MVPhoneCommands.loginStateChanged(0, 0);
					MVPhoneCommands.setRegisteredState(false);

					MVPhoneCommands.login();

					ConnectivityManager connManager = (ConnectivityManager) AndroidAdapter.getContext().getSystemService(
							Context.CONNECTIVITY_SERVICE);

					if (!ConnectivityService.checkConnectionPolicy(connManager)) {
						MVPhoneCommands.logout();
					}

				}
			});
		}
	}

	/**
	 * Depends on hideDisabledRows having run: a row already GONE is left alone, otherwise the
	 * server-side flag decides visibility.
	 */
	private void initCallInterception() {
		LinearLayout callInterceptionLayout = (LinearLayout) findViewById(R.id.linearLayout_call_interception);

		if (callInterceptionLayout.getVisibility() != View.GONE) {
			boolean iscallInterceptionEnabledOnServer = Prefs.getCallInterceptionEnabledChange();
			callInterceptionLayout.setVisibility(iscallInterceptionEnabledOnServer ? View.VISIBLE : View.GONE);

			if (iscallInterceptionEnabledOnServer) {
				ACSwitch callInterceptionCb = (ACSwitch) findViewById(R.id.settings_call_interception_cb);
				// The switch reads on only for ENABLED_BY_USER; any other stored state reads off.
				callInterceptionCb.setChecked(Prefs.isCallInterceptionEnabled() == PrefsEnum.CallInterceptionState.ENABLED_BY_USER);
				callInterceptionCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						PrefsEnum.CallInterceptionState callInterceptionState = PrefsEnum.CallInterceptionState.DISABLED_BY_USER;
						if (isChecked) {
							callInterceptionState = PrefsEnum.CallInterceptionState.ENABLED_BY_USER;
						}
						Prefs.setCallInterceptionEnabled(callInterceptionState);
						// if we are disabling call interception then also
						// disable CallInterception receiver
						OutCallReceiver.setCallInterceptionIntentFilter(MVPhoneCommands.isRegistered());
						updateCallInterceptionText();
					}
				});
				callInterceptionCb.setEnabled(Prefs.getCallInterceptionEnabledChange());
				updateCallInterceptionText();
			}
		}
	}

	/**
	 * Reports enabled only when the phone is registered and the receiver says interception is on;
	 * the view hides itself if the chosen string resource is empty.
	 */
	private void updateCallInterceptionText() {
		TextView callInterceptionTV = (TextView) findViewById(R.id.settings_call_interceptionTV);

		if (MVPhoneCommands.isRegistered() && OutCallReceiver.checkIfCallInterceptionIsEnabled(AndroidAdapter.getContext())) {
			callInterceptionTV.setText(getString(R.string.settings_call_interception_state_enabled));
		} else {
			callInterceptionTV.setText(getString(R.string.settings_call_interception_state_disabled));
		}
		callInterceptionTV.setVisibility(callInterceptionTV.getText().equals("") ? View.GONE : View.VISIBLE);
	}

	/**
	 * Does nothing unless the status block is enabled. The SIP ALG flag wins and shows the amber
	 * text; otherwise the client activate state picks the text and colour.
	 */
	private void updateUPCStatusTV() {
		if (PicoUtils.getStringBoolean(R.string.upc_settings_status_enabled)) {
			String msg = "";
			int color = 0;
			if (MVPhoneCommands.isSipAlgNetwork) {
				msg = getString(R.string.upc_amber);
				color = Color.argb(255, 253, 182, 15);// amber
			} else {
				ConnectivityManager connManager = (ConnectivityManager) AndroidAdapter.getContext().getSystemService(
						Context.CONNECTIVITY_SERVICE);

				boolean isWifi = NetworkUtils.getNetworkType(connManager) == NetworkUtils.ConnectionState.WIFI_NETWORK;

				ConnectionManager.ClientActivateState clientActivateState = ConnectionManager.getClientActivateState();
				switch (clientActivateState) {
				case ENABLED:
					// On Wi-Fi a network counts as secured only when its configuration is found
					// and its security value is non-zero; a missing configuration counts as
					// unsecured, so for example an open hotspot shows
					// settings_app_blinking_status.
					if (isWifi) {
						boolean isWifiNetworkSecured = false;
						WifiConfiguration wifiConfiguration = NetUtils.getCurrentWifiConfiguration();

						if (wifiConfiguration != null) {
							if (NetUtils.getSecurity(wifiConfiguration) != 0) {
								isWifiNetworkSecured = true;
							} else {
								isWifiNetworkSecured = false;
							}
						}

						if (isWifiNetworkSecured) {
							msg = getString(R.string.upc_connected);
							color = getResources().getColor(R.color.upc_text);
						} else {
							msg = getString(R.string.settings_app_blinking_status);
							color = getResources().getColor(R.color.upc_text);
						}
					} else {
						msg = getString(R.string.upc_connected);
						color = getResources().getColor(R.color.upc_text);
					}
					break;
				case DISABLED:
					msg = getString(R.string.upc_disconnected);
					color = getResources().getColor(R.color.settings_status_disable);
					break;
				case ENABLED_AND_OFFLINE:
					msg = getString(R.string.upc_unregistered);
					color = getResources().getColor(R.color.settings_status_enable_and_offline);
					break;
				// An unmatched state leaves msg empty and color 0, which is fully transparent
				// text.
				default:
					break;
				}
			}

			upcStatusTV.setText(PicoUtils.replaceKeyPhrasesWithAppInfo(msg));
			upcStatusTV.setTextColor(color);
			updateDisplayName();
		}
	}

	/**
	 * Prefers the SIP phone number from the CMS attributes; if it is null or empty, falls back to
	 * the SIP user name from LoginManager, and to upc_unknown when there are no SIP parameters.
	 */
	private void updateDisplayName() {
		String username = CmsAttributeWrapper.getInstance().getSipPhoneNumber();
		if (username == null || username.equals("")) {
			SipParams sipParams = LoginManager.getSipParams();
			if (sipParams != null) {
				upcNumberTV.setText(sipParams.getSipUserName());
			} else {
				upcNumberTV.setText(getString(R.string.upc_unknown));
			}
		} else {
			upcNumberTV.setText(username);
		}
	}

	/**
	 * Converts the numeric result to a LoginCMSResult; the switch holds only a default branch, so
	 * the no-internet popup is tried first and the generic connection error appears when that one
	 * does not apply.
	 */
	private void handelLoginCMSResult(final int result) {

		UPCLoginActivity.LoginCMSResult loginCMSResult = UPCLoginActivity.LoginCMSResult.findValue(result);

		// every result is reported as a connection error
		switch (loginCMSResult) {
		default:
			if (!ErrorHandler.handleNoInternetError(this)) {
				ErrorHandler.handleConnectionError(this);
			}
			break;
		}
	}

	private class CheckForUpdatesTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Set on the worker thread and read in onPostExecute; it stays null when checkKeepAlive
		 * throws JsonManagerException, and other exceptions are not caught.
		 */
		KeepAliveResponse keepAliveResponse = null;
		String downloadLink = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			SettingsActivity.this.showProgressDialog();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				keepAliveResponse = CmmsApi.checkKeepAlive();
			} catch (JsonManagerException e) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			SettingsActivity.this.hideProgressDialog();
			// Three outcomes: no response gives a connection error, a response with neither a
			// critical nor a regular update gives the no-update popup, and anything else offers
			// the update.
			if (keepAliveResponse == null) {
				DialogInterface.OnClickListener okButton = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				};

				String title = getString(R.string.connection_error_title);
				String text = getString(R.string.connection_error_message);
				GUIUtils.createAlertDialog(SettingsActivity.this, title, text, okButton, getString(R.string.ok_button), null, null,
						getPopUpIcon());
			} else if (!keepAliveResponse.isCriticalUpdate() && !keepAliveResponse.isVersionUpdateAvailable()) {
				DialogInterface.OnClickListener okButton = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				};

				String title = getString(R.string.popup_no_update_title);
				String text = getString(R.string.popup_no_update_msg);
				GUIUtils.createAlertDialog(SettingsActivity.this, title, text, okButton, getString(R.string.popup_no_update_ok),
						null, null, getPopUpIcon());

			} else {
				Log.d(TAG, "version update");
				// The download link is stored in UpdateManager before the dialog, and the update
				// button reads it back from there to open it with an ACTION_VIEW intent.
				UpdateManager.getInstance().setUpdateVersionLink(keepAliveResponse.getDownloadLink());
				UpdateManager.getInstance().newUpdateAvailable(Prefs.getLastUpdateVersionMsg(), false);

				DialogInterface.OnClickListener updateButton = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();

						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(UpdateManager.getInstance()
								.getUpdateVersionLink()));
						startActivity(browserIntent);

					}
				};
				DialogInterface.OnClickListener cancelButton = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				};

				String title = getString(R.string.popup_update_title);
				String text = getString(R.string.popup_update_msg);
				GUIUtils.createAlertDialog(SettingsActivity.this, title, text, cancelButton,
						getString(R.string.popup_update_cancel), updateButton, getString(R.string.popup_update_ok),
						getPopUpIcon());

			}

		}
	}

	/**
	 * Five-argument variant with caller-chosen button labels, used by the reset confirmation;
	 * cancelling runs nothing from this class.
	 */
	private void createValidationPopup(DialogInterface.OnClickListener proceedAction, int titleRef, int messageRef, int proceedRef,
			int cancelRef) {
		DialogInterface.OnClickListener cancelAction = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

			}
		};

		String title = getString(titleRef);
		String msg = getString(messageRef);
		String proceedActionButton = getString(proceedRef);
		String cancelActionButton = getString(cancelRef);

		GUIUtils.createAlertDialog(this, title, msg, cancelAction, cancelActionButton, proceedAction, proceedActionButton,
				getPopUpErrorIcon());
	}

	/**
	 * Returning true lets the menu, with whatever items the base class added, be shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		return true;
	}

	/**
	 * For EXIT, only the customer id is cleared when remember-me is off, unlike the standby flow,
	 * which also clears the user name; the base class still gets the event afterwards.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case EXIT:
			if (!Prefs.getRememberMe()) {
				Prefs.setCustomerId(null);
			}
			PicoStartTab.closeApplication(!Prefs.getRememberMe());
			break;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Status can change while paused, so the network status and status line are redrawn each time
	 * the screen returns.
	 */
	@Override
	public void onResume() {
		super.onResume();
		updateNetworkStatusGUI();
		updateUPCStatusTV();
	}

	/**
	 * Undoes every registration made in onCreate and clears the static NLP callback set by
	 * initNlp.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		CallBackHandler.unregisterLoginStateChangeGUICallBack(loginStateChangeGUI);
		// billing
		CallBackHandler.unregisterLoginStateChangeResponse(loginStateChangeResponse);
		CallBackHandler.unregisterPelephoneInCallback(pelephoneInCallback);
		NotificationUtils.nlpCallback = null;

	}

	/**
	 * Creates and shows a dialog only when none is showing; it cannot be cancelled by the user, so
	 * only hideProgressDialog closes it.
	 */
	@Override
	public void showProgressDialog() {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getResources().getString(R.string.progress_dialog_connection_msg));
			progressDialog.setTitle(getResources().getString(R.string.progress_dialog_connection_title));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}

	/**
	 * Cancels and forgets the dialog, so the next showProgressDialog builds a new one.
	 */
	@Override
	public void hideProgressDialog() {
		if (progressDialog != null) {
			progressDialog.cancel();
			progressDialog = null;
		}
	}

	/**
	 * Uses its own progress dialog, not the shared one. Its result fields are written in
	 * doInBackground and read in onPostExecute, and AsyncTask makes those writes visible to the UI
	 * thread.
	 */
	private class ResetTask extends AsyncTask<Void, Void, Void> {

		private ProgressDialog pd;

		BCombinedLoginResultWrapper clrw = null;
		ReactivateServiceResultWrapper dsr = null;
		BAuthenticateResultWrapper arw = null;

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if (pd != null) {
				try {
					pd.cancel();
				} catch (Exception e) {
					// do nothing
				}
			}

			// A null authentication result means the first step failed or threw; the last CMS
			// error decides between the password-changed popup and the reset error popup, and NONE
			// stays the default if reading it throws.
			if (arw == null) {
				OperationFailureReasons operationFailureReasons = OperationFailureReasons.NONE;
				try {
					operationFailureReasons = CmsWrapper.getLastErrorFromCMS().getFailureReason();
				} catch (Exception e) {
					Log.e(TAG, "" + e);
				}
				if (operationFailureReasons == OperationFailureReasons.AUTHORIZATION_REQUIRED
						|| operationFailureReasons == OperationFailureReasons.ACCESS_DENIED) {
					CmsKeepAliveManager.handlePasswordChangedPopup();
				} else {
					ErrorHandler.handleAppManagementError(SettingsActivity.this, R.string.reset_error_popup_title,
							R.string.reset_error_popup_msg, R.string.reset_error_popup_help, R.string.reset_error_popup_retry,
							UPCEmbeddedBrowserActivity.EmbeddedType.HELP_RESET_ERROR);
				}
			} else if (arw.getFailureReason() == OperationFailureReasons.AUTHORIZATION_REQUIRED
					|| arw.getFailureReason() == OperationFailureReasons.PASSWORD_CHANGED_NEED_ACTIVATE) {
				CmsKeepAliveManager.handlePasswordChangedPopup();
			} else if (dsr != null && dsr.getFailureReason() == OperationFailureReasons.NONE) {
				if (clrw != null && clrw.getFr() == OperationFailureReasons.NONE) {

					LoginManager.clrw = clrw;
					LoginManager.reset(clrw);

					updateDisplayName();
					handleResetSuccessPopup();
				} else {
					killAllActivities();

					BasePicoStart.closeApplication(true, false);
					startActivity(new Intent(SettingsActivity.this, SplashActivity.class));
				}
			} else {
				// Covers a failed or missing reset result, including the case where doInBackground
				// threw before resetService returned.
				if (!ErrorHandler.handleNoInternetError(SettingsActivity.this)) {
					ErrorHandler.handleAppManagementError(SettingsActivity.this, R.string.reset_error_popup_title,
							R.string.reset_error_popup_msg, R.string.reset_error_popup_help, R.string.reset_error_popup_retry,
							UPCEmbeddedBrowserActivity.EmbeddedType.HELP_RESET_ERROR);
				}
			}

		}

		/**
		 * Plain confirmation with a single OK button that just closes the dialog.
		 */
		public void handleResetSuccessPopup() {
			final DialogInterface.OnClickListener okButton = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			};

			String title = getString(R.string.reset_success_popup_title);
			String text = getString(R.string.reset_success_popup_msg);
			String okButtonTitle = getString(R.string.reset_success_popup_ok);

			GUIUtils.createAlertDialog(SettingsActivity.this, title, text, okButton, okButtonTitle, null, null, getPopUpIcon());

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			pd = new ProgressDialog(SettingsActivity.this);
			pd.setMessage(SettingsActivity.this.getResources().getString(R.string.progress_dialog_connection_msg));
			pd.setTitle(SettingsActivity.this.getResources().getString(R.string.progress_dialog_connection_title));
			pd.setCancelable(false);
			pd.show();
		}

		@Override
		protected Void doInBackground(Void... arg0) {

			try {
				// The token call's result is not kept; authentication follows with the stored
				// username and domain.
				CmsWrapper.getToken();
				arw = CmsWrapper.secondAuthenticate(Prefs.getUsername(), Prefs.getDomain());

				if (arw != null) {
					dsr = CmsWrapper.resetService(Prefs.getCustomerId());
					if (dsr != null && dsr.getFailureReason() == OperationFailureReasons.NONE) {

						int unregisterTimeout;
						// -1 from the CMS means no value was set, so the default from
						// BasePicoStart is used; any other value is used as given.
						if (CmsAttributeWrapper.getInstance().getSipUnregisterTimeout() == -1) {
							unregisterTimeout = BasePicoStart.sipUnregisterTimeout;
						} else {
							unregisterTimeout = CmsAttributeWrapper.getInstance().getSipUnregisterTimeout();
						}

						Log.d(TAG, "unregisterTimeout " + unregisterTimeout);

						// The callback wakes the waiting thread below through waitFlag once the
						// engine reports the unregister finished.
						MVPhoneCommands.setLogoutCallback(unregisterTimeout, new Runnable() {
							@Override
							public void run() {
								synchronized (waitFlag) {
									Log.d("BBB", "Notify");
									waitFlag.notifyAll();
								}
							}
						});

						C2dmUtils.addPushSignoutHeader();
						MVPhoneCommands.logout();

						// wait till callback
						synchronized (waitFlag) {
							Log.d("BBB", "Before Wait");
							try {
								waitFlag.wait(15000);
							} catch (InterruptedException e) {
								Log.d("BBB", "Thread interrupted");
							}
							Log.d("BBB", "After Wait");

							clrw = CmsWrapper.combinedLogin();
						}

					}
				}
			} catch (Throwable e) {
				// do nothing
			}

			return null;
		}
	}

}
