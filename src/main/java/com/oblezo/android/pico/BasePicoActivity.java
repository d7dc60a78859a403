/*
 * Base activity for the app's screens. It builds the screen's title area, either as a custom
 * window title bar in tab mode or as an information bar inside the layout, and keeps the
 * registration, network and XMPP status shown there up to date. setContentView(int) picks an RTL
 * layout variant when the store language needs one, inflates and installs it, and then rewrites
 * the layout's strings. onCreate registers login-state, XMPP and language callbacks that post UI
 * refreshes through handler, and onDestroy unregisters them. onResume and onPause keep PhApp's
 * current activity and the VoIP policy callback in step with the foreground state.
 */
package com.oblezo.android.pico;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ixlator.android.cmmsclient.api.CmmsApiGetPopupResponse;
import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.XMPPCallbackHandler;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.infra.LockManager;
import com.oblezo.android.notification.NotificationUtils;
import com.oblezo.android.pico.gesture.BaseGestureActivity;
import com.oblezo.android.pico.language.LanguageManager;
import com.oblezo.android.pico.login.BaseCmmsLoginActivity;
import com.oblezo.android.pico.login.ConnectionManager;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.login.UPCEmbeddedBrowserActivity;
import com.oblezo.android.pico.net.NetUtils;
import com.oblezo.android.pico.pelephone.PelephoneLoginActivity;
import com.oblezo.android.pico.pelephone.PelephoneLoginGuiListener;
import com.oblezo.android.pico.pelephone.PelephoneLoginHandler;
import com.oblezo.android.pico.policy.ACLocationManagerWrapper;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.receivers.MVPhoneDataStateListener;
import com.oblezo.android.pico.resource.ResourceManager;
import com.oblezo.android.pico.uicallbacks.CallBackHandler;
import com.oblezo.android.pico.upc.AddContactActivity;
import com.oblezo.android.pico.xmpp.XMPPProfileActivity;
import com.oblezo.mvutil.GeneralUtils;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.network.NetworkUtils;
import com.oblezo.mvutil.ui.GUIUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BasePicoActivity extends BaseGestureActivity {

	/**
	 * Shared by instance and static methods, so every log line from this class uses the same tag.
	 */
	private final static String TAG = "BaseActivity";

	/**
	 * Compared in checkIfRTLView against the lowercased language id of the current store.
	 */
	private static String rtlLanguages[] = { "iw", "he", "ar" };
	/**
	 * Appended to a layout's resource key to look up its RTL twin, for example "main_screen"
	 * becomes "main_screen_rtl".
	 */
	public static final String RTL_LAYOUT_SUFFIX = "_rtl";

	public static String JID = "JID";

	/**
	 * Set true in onCreate, onResume and onNewIntent, and false in onPause; it is public so other
	 * classes can read it.
	 */
	public boolean activityOnForeground = false;
	/**
	 * Set by languageChangeCallback and cleared by onResume once the strings have been re-applied.
	 */
	private boolean languageChanged = false;

	/**
	 * Stays -1 until setContentView(int) runs; it then holds the layout actually inflated, which
	 * may be the RTL variant, so onResume re-applies strings to the same layout.
	 */
	public int layoutViewId = -1;

	/**
	 * The connectionImage, pelephoneINCheckbox and xmppIcon views are bound only by
	 * updateCustomTitleBar in tab mode; elsewhere they stay null, and the methods that use them
	 * check for null.
	 */
	private ImageView connectionImage = null;
	private ToggleButton pelephoneINCheckbox = null;
	private ImageView xmppIcon;
	/**
	 * Frame holding the window's custom title, found in setContentView(View); null when no custom
	 * title was requested.
	 */
	private View titleContainer = null;
	/**
	 * Non-null only while a progress dialog is showing; showProgressDialog and hideProgressDialog
	 * rely on this to avoid stacking dialogs.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Read by setContentView(View), so subclasses must set it before installing content; false
	 * hides the title container entirely.
	 */
	public boolean showTitleBar = true;
	/**
	 * When false, the status icons get no click listener that opens InfoActivity.
	 */
	public boolean enableTitleBarAction = true;

	public boolean executeFinish = false;

	/**
	 * Request code used when the location settings screen is opened with startActivityForResult.
	 */
	public static final int LOCATION_ENABLE_REQUEST = 1201;
	/**
	 * Holds the most recent dialog built by createAlertDialog.
	 */
	public static Dialog locationDialog = null;

	/*
	 * The class name, used in log messages
	 */
	private String className;

	/**
	 * The handler is initialized in onCreate
	 */
	public Handler handler;

	/**
	 * The login-state callback may arrive on any thread; posting to handler moves the refresh onto
	 * the thread that created handler in onCreate, and the event is ignored if handler is still
	 * null.
	 */
	CallBackHandler.LoginStateChangeGUI loginStateChangeGUI = new CallBackHandler.LoginStateChangeGUI() {
		@Override
		public void loginStateChangeGUI() {
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						updateNetworkStatusGUI();
					}
				});
			}
		}
	};

	/** A new language file sets the flag, so onResume re-applies the strings. */
	LanguageManager.LanguageChangeCallback languageChangeCallback = new LanguageManager.LanguageChangeCallback() {
		@Override
		public void languageChanged() {
			languageChanged = true;
		}
	};

	/**
	 * Selects the branch in the private handleStrings; handleStrings(int) passes TEXT_VIEW for
	 * every tag it matches.
	 */
	private enum LayoutViewType {
		TEXT_VIEW, EDIT_TEXT, CHECK_BOX, SWITCH, BUTTON
	}

	@SuppressWarnings("unused")
	private enum LayoutViewTextType {
		TEXT, HINT, NONE
	}

	/**
	 * Looks up the information-bar views in the current content; any of them is null when the
	 * layout lacks that id.
	 */
	private void initGlobalViews() {
		timeTV = (TextView) findViewById(R.id.titleTimeTV);
		networkNameTV = (TextView) findViewById(R.id.networkNameTV);
		networkStatusIV = (ImageView) findViewById(R.id.titleLogoIV);
		networkTypeIV = (ImageView) findViewById(R.id.titleNetworkIV);
	}

	/**
	 * Builds the in-layout information bar, but only outside tab mode. A layout without the header
	 * views raises an exception on setVisibility, which is caught and logged, so a screen without
	 * a header is not an error.
	 */
	protected void displayInformationBar() {
		try {
			// Registers this screen as current first, so returnNetworkImage, called through
			// updateNetworkStatusGUI, sees a current activity.
			PhApp.setCurrentActivity(this);
			if (!PicoUtils.getStringBoolean(R.string.enable_tab_mode)) {
				Log.d(TAG, "displayInformationBar");
				initGlobalViews();
				TextView networkHeader = (TextView) findViewById(R.id.title_network_header);
				// For the vendor type PICO_BEZEQ_TYPE with the local language, the
				// connected/disconnected header text replaces the network name; in every other
				// case the name is shown and the header is hidden.
				if (PicoUtils.getPicoTypeByVendorName() == PicoUtils.PicoType.PICO_BEZEQ_TYPE && GeneralUtils.isIsraelLocalLanguage()) {
					networkNameTV.setVisibility(View.GONE);
					networkHeader.setVisibility(View.VISIBLE);
				} else {
					networkNameTV.setVisibility(View.VISIBLE);
					networkHeader.setVisibility(View.GONE);
				}
				if (PicoUtils.getPicoTypeByVendorName() == PicoUtils.PicoType.PICO_BEZEQ_TYPE) {
					timeTV.setVisibility(View.GONE);
				}
				updateNetworkStatusGUI();
			}
		} catch (Exception e) {
			Log.d(TAG, "the screen header was not init");
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// handler is created before super.onCreate and before the three callbacks are registered,
		// so any callback that fires can already post to it.
		activityOnForeground = true;
		handler = new Handler();
		super.onCreate(savedInstanceState);
		className = getClass().getName();

		PhApp.setCurrentActivity(this);
		// These three registrations are paired with the unregister calls in onDestroy.
		CallBackHandler.registerLoginStateChangeGUICallBack(loginStateChangeGUI);
		XMPPCallbackHandler.registerXMPPStateChangedCallback(xmppStateChangedCallback);
		LanguageManager.registerLanguageChangeCallback(languageChangeCallback);

	}

	@Override
	public void setContentView(View view) {
		// A custom title is attempted only in tab mode and only for a top-level window, meaning
		// getContainer is null; an activity embedded in another window keeps the parent's title.
		if (PicoUtils.getStringBoolean(R.string.enable_tab_mode) && getWindow().getContainer() == null) {
			boolean hasCustomTitle = false;
			try {
				// Window features must be requested before super.setContentView adds content,
				// otherwise Android throws, so the request comes first here.
				hasCustomTitle = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
				// Finds the title frame as the first child of the decor view's first LinearLayout,
				// skipping a leading ViewStub when present.
				LinearLayout titleParent = (LinearLayout) ((ViewGroup) getWindow().getDecorView()).getChildAt(0);
				if (titleParent.getChildAt(0) instanceof ViewStub) {
					titleContainer = (FrameLayout) titleParent.getChildAt(1);
				} else {
					titleContainer = (FrameLayout) titleParent.getChildAt(0);
				}
				titleContainer.setPadding(0, 0, 0, 0);
				// The title stays hidden until the showTitleBar check below decides between
				// VISIBLE and GONE.
				titleContainer.setVisibility(View.INVISIBLE);
			} catch (Exception e) {
				// Any failure, such as a cast mismatch, a missing child or a refused feature,
				// leaves the screen without a custom title bar.
				hasCustomTitle = false;
			}
			super.setContentView(view);
			if (hasCustomTitle) {
				// The custom title layout can be installed only once the feature was granted;
				// updateCustomTitleBar does this and fills in the status icons.
				updateCustomTitleBar();
			}
		} else {
			// Outside tab mode the window title is removed, because the information bar lives
			// inside the layout itself.
			if (!PicoUtils.getStringBoolean(R.string.enable_tab_mode)) {
				requestWindowFeature(Window.FEATURE_NO_TITLE);
			}
			super.setContentView(view);
		}
		// Runs in both branches, so a titleContainer found earlier also gets its text and
		// visibility refreshed on later calls.
		if (titleContainer != null) {
			if (showTitleBar) {
				try {
					TextView titleBarTextView = (TextView) titleContainer.findViewById(R.id.title_bar_tv);
					titleBarTextView.setText(getString(R.string.app_name));
				} catch (Throwable e) {
					Log.d(TAG, "error in title bar text", e);
				}
				titleContainer.setVisibility(View.VISIBLE);
			} else {
				titleContainer.setVisibility(View.GONE);
			}
		}
		// In tab mode, hides the in-layout title include so that only the window's custom title
		// shows.
		checkTabMode();

	}

	/**
	 * The order matters: choose the layout, inflate it, install it, then rewrite strings.
	 * handleStrings looks views up by id, so it only works once the view is installed.
	 */
	public void setContentView(int layoutResID) {
		layoutViewId = getCorrectLayout(layoutResID);

		View view = View.inflate(this, layoutViewId, null);
		setContentView(view);
		handleStrings(layoutViewId);
	}

	/**
	 * Returns the RTL variant of a layout when the store language is RTL and such a variant
	 * exists, otherwise the id unchanged; for example, with language "iw" and an existing
	 * main_screen_rtl, main_screen's id maps to main_screen_rtl's id.
	 */
	public static int getCorrectLayout(int layoutResID) {
		int returnedLayout = layoutResID;
		if (checkIfRTLView()) {
			Log.d(TAG, "change layout to rtl layout if posible");
			returnedLayout = changeIfRTLView(layoutResID);
		}
		return returnedLayout;
	}

	/**
	 * Any exception, such as a missing store or a null language id, yields false, so the
	 * left-to-right layouts are used. Case is ignored on the store side, so "IW" also matches
	 * "iw".
	 */
	public static boolean checkIfRTLView() {
		boolean isRTL = false;
		// STO ID : iw,de,es,en ... Hebrew sto ID : iw
		try {
			String currentLang = ResourceManager.getInstance().getCurrentSto().getLanguageID();
			for (String language : rtlLanguages) {
				if (language.equals(currentLang.toLowerCase())) {
					isRTL = true;
					break;
				}
			}
		} catch (Exception ex) {
		}
		return isRTL;
	}

	/**
	 * Trace: key "main_screen" becomes "main_screen_rtl". A returned value of 0 means no such
	 * layout, so the original id is restored. A null or empty key, or any exception, also keeps
	 * the original.
	 */
	private static int changeIfRTLView(int layoutResID) {
		int returnedLayout = layoutResID;
		try {
			String layoutKey = ResourceManager.getInstance().getRLayoutKey(layoutResID);
			if (layoutKey != null && !layoutKey.equals("")) {
				layoutKey = layoutKey + RTL_LAYOUT_SUFFIX;
				returnedLayout = ResourceManager.getInstance().getRLayoutValue(layoutKey);
				if (returnedLayout != 0) {
					Log.d(TAG, "changed layout to rtl layout");
				} else {
					returnedLayout = layoutResID; // back to default
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();

		}
		return returnedLayout;
	}

	/**
	 * Walks the layout XML and, for each textview, edittext or button start tag, collects the id,
	 * text and hint attributes and passes them to the private handleStrings, which sets the text
	 * through replaceKeyPhrasesWithAppInfo. Tag names are lowercased, so only these exact simple
	 * names match, not fully qualified or other widget tags.
	 */
	public void handleStrings(int layoutResID) {

		XmlResourceParser parser = getResources().getXml(layoutResID);

		try {
			int eventType = parser.getEventType();
			int viewID, textID, hintID, texton, textoff;
			String attribute, name;
			LayoutViewType layoutViewType;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				// Reset for every parser event, so values from one tag never carry over to the
				// next; texton and textoff stay 0 along this path.
				viewID = textID = hintID = texton = textoff = 0;
				layoutViewType = LayoutViewType.TEXT_VIEW;
				switch (eventType) {
					case XmlPullParser.START_TAG:
						name = parser.getName().toLowerCase();

						if (name.equals("textview") || name.equals("edittext") || name.equals("button")) {

							for (int i = 0; i < parser.getAttributeCount(); ++i) {
								attribute = parser.getAttributeName(i).toLowerCase();
								if (attribute.equals("id")) {
									// getAttributeResourceValue returns -1 when the attribute is a
									// literal rather than a resource reference, and -1 fails the
									// greater-than-zero checks later, so literal texts are left
									// untouched.
									viewID = parser.getAttributeResourceValue(i, -1);
								}

								if (attribute.equals("text")) {
									textID = parser.getAttributeResourceValue(i, -1);
								}
								if (attribute.equals("hint")) {
									hintID = parser.getAttributeResourceValue(i, -1);
								}
							}
							handleStrings(layoutViewType, viewID, textID, hintID, texton, textoff);
						}

						break;
				}
				eventType = parser.next();
			}

		} catch (XmlPullParserException e) {
			throw new RuntimeException("Cannot parse XML");
		} catch (IOException e) {
			throw new RuntimeException("Cannot parse XML");
		} finally {
			parser.close();
		}

	}

	/**
	 * Applies resource strings to one view. An objectID of 0 or -1, meaning no id attribute or a
	 * literal value, skips the view. Exceptions from a null view or a view of another class are
	 * logged, and only that view is skipped.
	 */
	private void handleStrings(LayoutViewType layoutViewType, int objectID, int stringID, int hintID, int texton, int textoff) {
		if (objectID > 0) {

			try {

				switch (layoutViewType) {

					case TEXT_VIEW: {
						View view = findViewById(objectID);
						String updatedText;
						if (stringID > 0) {
							// Key phrases in both text and hint are replaced with app information
							// before display.
							updatedText = PicoUtils.replaceKeyPhrasesWithAppInfo(getString(stringID));
							((TextView) view).setText(updatedText);
						}
						if (hintID > 0) {
							updatedText = PicoUtils.replaceKeyPhrasesWithAppInfo(getString(hintID));
							((TextView) view).setHint(updatedText);
						}
						break;
					}

					// Sets the on and off labels of a Switch; this branch runs only when the
					// SWITCH type is passed.
					case SWITCH: {
						Log.d(TAG, "Switch 2");
						Switch tmpSwitch = (Switch) findViewById(objectID);
						Log.d(TAG, "stringID: " + stringID);
						String updatedText1;
						if (texton > 0) {
							updatedText1 = PicoUtils.replaceKeyPhrasesWithAppInfo(getString(texton));
							Log.d(TAG, "updatedText: " + updatedText1);
							tmpSwitch.setTextOn(updatedText1);
						}
						String updatedText2;
						if (textoff > 0) {
							updatedText2 = PicoUtils.replaceKeyPhrasesWithAppInfo(getString(textoff));
							Log.d(TAG, "updatedText: " + updatedText2);
							tmpSwitch.setTextOff(updatedText2);
						}
					}

					default: {
						break;
					}
				}

			} catch (Exception e) {
				Log.e(TAG, "bla " + e);
			}
		}
	}

	/**
	 * A null connectionImage means the custom title layout is not yet installed, so setFeatureInt
	 * and the view lookups happen only once. The registration image is refreshed on every call,
	 * from focus changes, handler posts and the XMPP callback.
	 */
	private void updateCustomTitleBar() {
		if (PicoUtils.getStringBoolean(R.string.enable_tab_mode)) {
			if (connectionImage == null) {
				getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title_bar);
				connectionImage = (ImageView) findViewById(R.id.title_bar_client_state_iv);
				xmppIcon = (ImageView) findViewById(R.id.xmpp_icon);
				pelephoneINCheckbox = (ToggleButton) findViewById(R.id.title_bar_pele_switch);
			}
			displayCustomTitleRegistrationImage();
		}
	}

	/**
	 * A second call while the dialog is showing does nothing. The dialog cannot be cancelled by
	 * the user, so hideProgressDialog is the only way to close it.
	 */
	public void showProgressDialog() {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getResources().getString(R.string.progress_dialog_connection_msg));
			progressDialog.setTitle(getResources().getString(R.string.progress_dialog_connection_title));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}

	public void hideProgressDialog() {
		if (progressDialog != null) {
			// Cleared after cancel, so the next showProgressDialog builds a fresh dialog.
			progressDialog.cancel();
			progressDialog = null;
		}
	}

	/**
	 * Wires the title-bar toggle only when pelephone_in_title_bar_checkbox is true and the toggle
	 * was bound in tab mode. A click first installs a result listener, then checks the VoIP
	 * policy, which may revert the toggle and show a location dialog, and otherwise shows the
	 * progress dialog and sends the status update. The result arrives in
	 * onUpdateClientStatusResult.
	 */
	public void displayPelephoneINCheckbox(boolean enable) {
		if (PicoUtils.getStringBoolean(R.string.pelephone_in_title_bar_checkbox)) {
			if (pelephoneINCheckbox != null) {
				pelephoneINCheckbox.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						PelephoneLoginGuiListener listener = new PelephoneLoginGuiListener() {

							@Override
							public void onSignPopupResult(PelephoneResultState resultState, int errorCode) {

							}

							@Override
							public void onGetPopupResult(CmmsApiGetPopupResponse responseParams, int errorCode) {

							}

							@Override
							public void onUpdateClientStatusResult(PelephoneResultState resultState, int errorCode) {
								// Every update result closes the progress dialog shown before the
								// request.
								hideProgressDialog();
								if (resultState == PelephoneResultState.SUCCESS) {
									// On success the toast depends on the stored
									// PELEPHONE_IN_ENABLED value; both branches then mark the
									// phone uninitialised, restart the phone thread and update the
									// account.
									if (Prefs2.getBoolean(Prefs2.PF.PELEPHONE_IN_ENABLED)) {
										GUIUtils.createToast(BasePicoActivity.this, getString(R.string.pelephone_dialpad_in_button_popup4));
										MVPhoneCommands.setPhoneInitialized(false);
										PhApp.reinitPhoneThread(AndroidAdapter.getContext());
										LoginManager.updateAccount();
									} else {
										GUIUtils.createToast(BasePicoActivity.this, getString(R.string.pelephone_dialpad_in_button_popup5));
										MVPhoneCommands.setPhoneInitialized(false);
										PhApp.reinitPhoneThread(AndroidAdapter.getContext());
										LoginManager.updateAccount();
									}
									CallBackHandler.pelephoneInChanged(Prefs2.getBoolean(Prefs2.PF.PELEPHONE_IN_ENABLED));
								} else {
									// On failure the toggle is flipped back to its state before
									// the click, since the click had already toggled it.
									pelephoneINCheckbox.setChecked(!pelephoneINCheckbox.isChecked() ? true : false);
									GUIUtils.createToast(BasePicoActivity.this, getString(R.string.pelephone_dialpad_in_button_popup6));
								}
							}

							@Override
							public void onGetClientStatusResult(int clientStatus, int errorCode) {

							}
						};
						PelephoneLoginHandler.getInstance().setLoginGuiListener(listener);

						// A ToggleButton changes its checked state before onClick runs, so
						// isChecked is the newly requested state: 1 when turned on, 2 when turned
						// off.
						int status = pelephoneINCheckbox.isChecked() ? 1 : 2;
						Log.d(TAG, "Updating client status to: " + status);
						// Both blocked results revert the click. When use_location_service is
						// true, a dialog is shown and the method returns before any request; when
						// it is false, control breaks out and the update below still runs.
						switch (ConnectionManager.checkVoipPolicy()) {
							case NOT_ALLOWED: {
								pelephoneINCheckbox.setChecked(!pelephoneINCheckbox.isChecked() ? true : false);
								if (PicoUtils.getStringBoolean(R.string.use_location_service)) {
									DialogInterface.OnClickListener settingsButton = new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											dialog.cancel();
										}
									};
									handleLocationNotAllowedError(settingsButton);
									return;
								}
								break;
							}
							case LOCATION_SERVICE_DISABLED: {
								pelephoneINCheckbox.setChecked(!pelephoneINCheckbox.isChecked() ? true : false);
								if (PicoUtils.getStringBoolean(R.string.use_location_service)) {
									DialogInterface.OnClickListener settingsButton = new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											dialog.cancel();
											// Opens the system location settings; the result
											// returns with LOCATION_ENABLE_REQUEST.
											Intent callGPSSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
											startActivityForResult(callGPSSettingIntent, LOCATION_ENABLE_REQUEST);
										}
									};
									handleLocationDisabledError(settingsButton);
									return;
								}
								break;
							}
						}

						// The listener was set above, before this call, so the result of
						// runUpdateClientStatus reaches it.
						showProgressDialog();
						PelephoneLoginHandler.getInstance().runUpdateClientStatus(Prefs2.getString(Prefs2.PF.PELEPHONE_USERNAME), status);
					}
				});
				pelephoneINCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						Log.d("BBB", "isChecked " + isChecked);
					}
				});

				// Syncs the toggle with the stored preferences each time this runs; enabled
				// follows a separate preference from checked. INVISIBLE keeps the toggle's space
				// in the title bar.
				setPelephoneINCheckboxUI(enable);
				pelephoneINCheckbox.setChecked(Prefs2.getBoolean(Prefs2.PF.PELEPHONE_IN_ENABLED));
				pelephoneINCheckbox.setEnabled(Prefs2.getBoolean(Prefs2.PF.PELEPHONE_IN_DIALPAD_BUTTON_ENABLED));
				Log.d("BBB", "cb show = " + enable);
				if (enable) {
					pelephoneINCheckbox.setVisibility(View.VISIBLE);
				} else {
					pelephoneINCheckbox.setVisibility(View.INVISIBLE);
				}

			} else {
				Log.d("BBB", "cb = null");
			}
		}
	}

	private void setPelephoneINCheckboxUI(boolean enable) {
	}

	/**
	 * The information-bar views below are set by initGlobalViews and remain null in tab mode, so
	 * updateNetworkStatusGUI checks each of them.
	 */
	private TextView timeTV;

	private TextView networkNameTV;
	private ImageView networkStatusIV;
	private ImageView networkTypeIV;
	/**
	 * Maps the connection register state, which depends on the push-mode call state, to an icon
	 * plus the info title and message that a click opens. Secured Wi-Fi, where getSecurity is
	 * non-zero, gets a static icon, and unsecured Wi-Fi gets a blinking animation. Mobile data
	 * shows a low-quality icon when the listener reports low quality. States not listed leave the
	 * icon unchanged.
	 */
	private void displayCustomTitleRegistrationImage() {

		switch (ConnectionManager.getConnectionRegisterState(Prefs.getPushModeCallState())) {

			case SIP_ALG:
				displayCustomTitleImage(R.drawable.client_state_amber,
						R.string.client_state_amber_info_title,
						R.string.client_state_amber_info_msg);
				break;

			case REGISTERED_WIFI:
				boolean isWifiNetworkSecured = false;
				WifiConfiguration wifiConfiguration = NetUtils.getCurrentWifiConfiguration();
				if (wifiConfiguration != null) {
					isWifiNetworkSecured = NetUtils.getSecurity(wifiConfiguration) != 0;
				}
				if (isWifiNetworkSecured)
					displayCustomTitleImage(R.drawable.client_state_wifi_secured_registered,
							R.string.client_state_wifi_secured_registered_info_title,
							R.string.client_state_wifi_secured_registered_info_msg);
				else
					displayCustomTitleAnimatedImage(R.anim.client_state_registered_blinking,
							R.string.client_state_wifi_not_secured_registered_info_title,
							R.string.client_state_wifi_not_secured_registered_info_msg);
				break;
			case REGISTERED_MOBILE_DATA:

				if (MVPhoneDataStateListener.getInstance().is3gLowQuality())
					displayCustomTitleImage(R.drawable.call_quality_low,
							R.string.client_state_3g_low_registered_info_title,
							R.string.client_state_3g_low_registered_info_msg);
				else
					displayCustomTitleImage(R.drawable.client_state_3g_registered,
							R.string.client_state_3g_registered_info_title,
							R.string.client_state_3g_registered_info_msg);

				break;
			case NOT_REGISTERED_WIFI:
				displayCustomTitleImage(R.drawable.client_state_wifi_secured_unregistered,
						R.string.client_state_wifi_secured_unregistered_info_title,
						R.string.client_state_wifi_secured_unregistered_info_msg);
				break;
			case NOT_REGISTERED_MOBILE_DATA:
				displayCustomTitleImage(R.drawable.client_state_3g_unregistered,
						R.string.client_state_3g_unregistered_info_title,
						R.string.client_state_3g_unregistered_info_msg);
				break;
			case NOT_REGISTERED_NO_CONNECTION:
				displayCustomTitleImage(R.drawable.client_state_no_connection,
						R.string.client_state_no_connection_info_title,
						R.string.client_state_no_connection_info_msg);
				break;
		}
		// update the notification
		if (!(this instanceof BaseCmmsLoginActivity)) {
			NotificationUtils.getInstance().setRegisterState(MVPhoneCommands.isRegistered());
		}
	}

	/**
	 * Stops any running frame animation before the drawable is replaced. If the drawable is not an
	 * AnimationDrawable, or connectionImage is null, the exception is swallowed and
	 * setImageResource(0) is skipped.
	 */
	private void stopCustomTitleAnimatedImage() {
		try {
			// stopping the old animation
			AnimationDrawable frameAnimation = (AnimationDrawable) connectionImage.getDrawable();
			if (frameAnimation != null) frameAnimation.stop();
			// clearing resources
			connectionImage.setImageResource(0);
		} catch (Exception e) {
			// Swallow
		}
	}

	/**
	 * Shows a static status icon. Any animation is stopped first so a previous blinking drawable
	 * does not keep running. Each call replaces the click listener, which opens InfoActivity only
	 * when there is no incoming call, no session and no push-mode call state.
	 */
	public void displayCustomTitleImage(int imageResId, final int titleRef, final int msgRef) {
		if (connectionImage != null) {
			connectionImage.setVisibility(View.VISIBLE);
			stopCustomTitleAnimatedImage();
			connectionImage.setImageResource(imageResId);
			if (enableTitleBarAction) {
				connectionImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (!MVPhoneCommands.isIncomingCall() && MVPhoneCommands.getSessions().size() <= 0 && !Prefs.getPushModeCallState()) {
							Log.d("BBB", "connectionImage clicked");
							Intent intent = new Intent(BasePicoActivity.this, InfoActivity.class);
							intent.putExtra("title_ref", titleRef);
							intent.putExtra("message_ref", msgRef);
							startActivity(intent);
						}
					}
				});
			}

		}
		if (xmppIcon != null) {
			// The XMPP icon shows only when XMPP is enabled and show_xmpp_icon_in_title_bar is
			// true; it reuses the registered and no-connection drawables to show whether XMPP is
			// connected.
			if (PicoStartTab.xmppEnabled() && PicoUtils.getStringBoolean(R.string.show_xmpp_icon_in_title_bar)) {
				xmppIcon.setVisibility(View.VISIBLE);
				boolean isXMPPConnected = XMPPAdapter.getInstance().isConnected();
				if (isXMPPConnected) {
					xmppIcon.setImageResource(R.drawable.client_state_wifi_secured_registered);
				} else {
					xmppIcon.setImageResource(R.drawable.client_state_no_connection);
				}
			} else {
				xmppIcon.setVisibility(View.INVISIBLE);
			}
			xmppIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(BasePicoActivity.this, XMPPProfileActivity.class));
				}
			});
		}
	}

	/**
	 * Runs on both gaining and losing focus, so the title icons are current whenever the window
	 * returns.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		updateCustomTitleBar();
	}

	/**
	 * imageResId must be an animation-list, or the cast to AnimationDrawable fails. Unlike
	 * displayCustomTitleImage, the click listener here opens InfoActivity without checking call
	 * state.
	 */
	private void displayCustomTitleAnimatedImage(int imageResId, final int titleRef, final int msgRef) {
		if (connectionImage != null) {
			connectionImage.setVisibility(View.VISIBLE);

			stopCustomTitleAnimatedImage();

			// setting the new animation
			connectionImage.setImageResource(imageResId);
			AnimationDrawable frameAnimation = (AnimationDrawable) connectionImage.getDrawable();
			// starting
			frameAnimation.start();

			if (enableTitleBarAction) {
				connectionImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Log.d(TAG, "connectionImage clicked");
						Intent intent = new Intent(BasePicoActivity.this, InfoActivity.class);
						intent.putExtra("title_ref", titleRef);
						intent.putExtra("message_ref", msgRef);
						startActivity(intent);
					}
				});
			}
		}
	}

	/**
	 * Looks for includeTitle in the installed content; layouts without it are left as they are.
	 */
	private void checkTabMode() {
		if (PicoUtils.getStringBoolean(R.string.enable_tab_mode)) {
			View v = findViewById(R.id.includeTitle);
			if (v != null) {
				v.setVisibility(View.GONE);
			}
		}

	}

	@Override
	public void onPause() {
		// Clearing the current activity here makes returnNetworkImage fall back to the transparent
		// image until a screen resumes.
		activityOnForeground = false;
		PhApp.setCurrentActivity(null);
		// Uses the same condition as onResume, so every registration of the policy callback is
		// matched by an unregistration.
		if (PicoUtils.getStringBoolean(R.string.use_location_service) && !(this instanceof PelephoneInActivity) && !(this instanceof PelephoneLoginActivity)) {
			ACLocationManagerWrapper.unregisterVoipPolicyChangedCallback(voipPolicyChangedCallback);

		}
		super.onPause();
	}

	@Override
	public void onResume() {
		// A language change that arrived while the screen was in the background is applied here,
		// using the layout stored by setContentView(int).
		if (languageChanged) {
			languageChanged = false;
			handleStrings(layoutViewId);
		}
		activityOnForeground = true;
		if (PicoUtils.getStringBoolean(R.string.use_location_service) && !(this instanceof PelephoneInActivity) && !(this instanceof PelephoneLoginActivity)) {
			ACLocationManagerWrapper.registerVoipPolicyChangedCallback(voipPolicyChangedCallback);
		}
		PhApp.setCurrentActivity(this);
		super.onResume();
		// Called after super.onResume; it posts to handler, so the refresh runs on a later pass of
		// the message loop.
		updateNetworkStatusGUI();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		activityOnForeground = true;
	}

	/**
	 * update the GUI header, disconnected / connected
	 */
	public void updateNetworkStatusGUI() {
		// Posts the refresh to handler. In tab mode it refreshes the custom title; otherwise it
		// updates the information-bar views, each of which is skipped when absent from the layout.
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (PicoUtils.getStringBoolean(R.string.enable_tab_mode)) {
						updateCustomTitleBar();
					} else {
						Drawable drw = getConnectionStateImage();
						if (networkStatusIV != null && drw != null) {
							networkStatusIV.setBackgroundDrawable(drw);
						}
						if (networkNameTV != null) {
							networkNameTV.setText(NetworkUtils.returnNetworkName(BasePicoActivity.this));
						}
						drw = returnNetworkImage();
						if (networkTypeIV != null && drw != null) {
							networkTypeIV.setImageDrawable(drw);
						}
						updateNetworkHeader();
					}
				}
			});
		}
	}

	/**
	 * returns the relevant image according to the network status
	 */
	private Drawable returnNetworkImage() {
		// Returns the transparent image when no activity is current, the Wi-Fi or 3G icon for
		// those network types, and the transparent image for any other type.
		Drawable drawable;
		if (PhApp.getCurrentActivity() == null) {
			drawable = getResources().getDrawable(R.drawable.transparent);
		} else {
			ConnectivityManager cm = (ConnectivityManager) AndroidAdapter.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			int connectionType = NetworkUtils.getNetworkTypeAsInt(cm);
			if (connectionType == ConnectivityManager.TYPE_WIFI) {
				drawable = getResources().getDrawable(R.drawable.wifiicon);
			} else if (connectionType == ConnectivityManager.TYPE_MOBILE) {
				drawable = getResources().getDrawable(R.drawable.three_gicon);
			} else {
				drawable = getResources().getDrawable(R.drawable.transparent);
			}
		}
		return drawable;
	}

	/**
	 * Static and resolved through the application context, so it can be called without an activity
	 * instance.
	 */
	public static Drawable getConnectionStateImage() {
		Drawable drw;
		if (MVPhoneCommands.isRegistered()) {
			drw = AndroidAdapter.getContext().getResources().getDrawable(R.drawable.registered_name);
		} else {
			drw = AndroidAdapter.getContext().getResources().getDrawable(R.drawable.notregistered_name);
		}
		return drw;
	}

	/**
	 * Sets the header text from the registration state; layouts without title_network_header are
	 * skipped.
	 */
	private void updateNetworkHeader() {
		TextView networkHeader = (TextView) findViewById(R.id.title_network_header);
		if (networkHeader != null) {
			if (MVPhoneCommands.isRegistered()) {
				networkHeader.setText(getString(R.string.label_main_header_connected));
			} else {
				networkHeader.setText(getString(R.string.label_main_header_disconnected));
			}
		}
	}

	@Override
	protected void onDestroy() {
		stopCustomTitleAnimatedImage();
		// Cleared only if this is still the current activity, so a screen that has already become
		// current is not unset.
		if (PhApp.getCurrentActivity() == this)
			PhApp.setCurrentActivity(null);
		CallBackHandler.unregisterLoginStateChangeGUICallBack(loginStateChangeGUI);
		XMPPCallbackHandler.unregisterXMPPStateChangedCallback(xmppStateChangedCallback);
		LanguageManager.unregisterLanguageChangeCallback(languageChangeCallback);
		super.onDestroy();
	}

	/**
	 * Acquiring and releasing both check the same flag, so calls stay paired as long as
	 * use_power_lock_in_call stays the same between them.
	 */
	public static void acquireActiveCallLock() {
		boolean usePowerLockInCall = PicoUtils.getStringBoolean(R.string.use_power_lock_in_call);
		if (usePowerLockInCall) {
			LockManager.acquireActiveCallLockEx(true);
		}
	}

	public static void releaseActiveCallLock() {
		boolean usePowerLockInCall = PicoUtils.getStringBoolean(R.string.use_power_lock_in_call);
		if (usePowerLockInCall) {
			LockManager.releaseActiveCallLockEx();
		}
	}

	public void startActivity(Class<?> cls) {
		startActivity(cls, null);
	}

	/**
	 * When type is given, the target receives it as the "Embedded-Type" string extra from
	 * type.toString().
	 */
	public void startActivity(Class<?> cls, UPCEmbeddedBrowserActivity.EmbeddedType type) {
		Log.d(TAG, "callStartActivity " + cls.toString());
		Intent intent = new Intent();
		intent.setClass(this, cls);
		if (type != null) {
			intent.putExtra("Embedded-Type", type.toString());
		}
		startActivity(intent);
	}

	public Button startActivityOnButtonClick(int id, Class<?> cls) {
		return startActivityOnButtonClick(id, cls, true);
	}

	public Button startActivityOnButtonClick(int id, Class<?> cls, boolean visible) {
		return startActivityOnButtonClick(id, cls, visible, null);
	}

	/**
	 * id must name a Button in the installed layout. The listener captures cls and type, so each
	 * click starts a new instance of that activity.
	 */
	public Button startActivityOnButtonClick(int id, final Class<?> cls, boolean visible, final UPCEmbeddedBrowserActivity.EmbeddedType type) {
		Button button = (Button) findViewById(id);
		setViewVisible(button, visible);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(cls, type);
			}
		});
		return button;
	}

	/**
	 * A false value uses GONE, so the view also gives up its layout space; a null view is ignored.
	 */
	public void setViewVisible(View view, boolean value) {
		if (null != view) {
			if (value) {
				view.setVisibility(View.VISIBLE);
			} else {
				view.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Offers add, edit and cancel. Indices 0 and 1 set IS_ADD on a shared intent to
	 * AddContactActivity that already carries the number, while 2 only cancels the dialog.
	 */
	public void addEditContact(String number) {
		final CharSequence[] items = { getString(R.string.upc_add_contact_title), getString(R.string.upc_edit_contact_title), getString(R.string.upc_cancel) };
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(getString(R.string.add_to_contacts_title));

		builder.setIcon(getPopUpIcon());

		final Intent intent = new Intent(this, AddContactActivity.class);
		intent.putExtra("CAMARA", true);
		intent.putExtra("NUMBER", number);

		builder.setItems(items, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int item) {
				// Trace: tapping "edit" gives item 1, so IS_ADD is false, AddContactActivity
				// starts and the dialog is cancelled.
				switch (item) {
					// add contact
					case 0:
						intent.putExtra("IS_ADD", true);
						break;

					// edit contact
					case 1:
						intent.putExtra("IS_ADD", false);
						break;

					// cancel
					case 2:
						dialog.cancel();
						return;

					default:
						break;
				}

				startActivity(intent);
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/*
	 * Methods that handle Resource Manager Override
	 */
	@Override
	public Resources getResources() {
		// Every resource lookup in this class goes through PhApp.customResource, including
		// getString, getDrawable and getXml in handleStrings.
		return PhApp.customResource;
	}

	/**
	 * Logs the closing activity before finishing it
	 */
	public void finish() {
		Log.d(TAG, "close " + this);
		super.finish();
	}

	/**
	 * get PopUpErrorIcon - normally using Android Error icon
	 */
	protected int getPopUpErrorIcon() {
		return android.R.drawable.ic_dialog_alert;
	}

	/**
	 * get PopUpIcon - using Android media play icon
	 */
	public int getPopUpIcon() {
		return android.R.drawable.ic_media_play;
	}

	/**
	 * Ignores the reported flag: updateCustomTitleBar reads the connection state from XMPPAdapter
	 * itself, on the thread that owns handler.
	 */
	private XMPPCallbackHandler.XMPPStateChangedCallback xmppStateChangedCallback = new XMPPCallbackHandler.XMPPStateChangedCallback() {

		@Override
		public void xmppStateChanged(boolean isXmppRegistered) {
			// update xmpp status on the title bar
			handler.post(new Runnable() {
				@Override
				public void run() {
					updateCustomTitleBar();
				}
			});

		}
	};

	/**
	 * Acts only when errorValue is false. It posts through the current activity's handler, cast to
	 * BasePicoActivity, while the toast uses this instance as its context.
	 */
	protected void showXmppError(boolean errorValue, final int message) {
		if (!errorValue) {
			Log.d(TAG, "xmpp error");
			Activity activity = PhApp.getCurrentActivity();
			if (activity != null) {
				BasePicoActivity baseActivity = (BasePicoActivity) activity;
				baseActivity.handler.post(new Runnable() {
					@Override
					public void run() {
						GUIUtils.createToast(BasePicoActivity.this, getString(message));
					}
				});
			}
		}
	}

	/**
	 * Builds the dialog on handler's thread. A url that is non-null, non-empty and not the literal
	 * "null" adds an Open button that views the url and turns OK into Cancel.
	 */
	public void popupMessageDialog(final String message, final String title, final String url) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(BasePicoActivity.this);
				LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				final View view = inflater.inflate(R.layout.popup_message, null);
				builder.setView(view);
				final AlertDialog dialog = builder.create();

				TextView commercialTitle = (TextView) view.findViewById(R.id.commercial_popup_title);
				TextView commercialMessage = (TextView) view.findViewById(R.id.commercial_popup_message);
				commercialMessage.setText(message);
				commercialTitle.setText(title);

				Button okButton = (Button) view.findViewById(R.id.popup_ok_button);
				okButton.setText(getString(R.string.popup_screen_ok_button));
				okButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						dialog.dismiss();
					}
				});

				if (url != null && !url.equals("") && !url.equals("null")) {
					okButton.setText(getString(R.string.cancel_button));

					Button openButton = (Button) view.findViewById(R.id.popup_open_button);
					openButton.setVisibility(View.VISIBLE);
					openButton.setText(getString(R.string.popup_screen_open_button));
					openButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(browserIntent);
							dialog.dismiss();
						}
					});
				}
				dialog.show();
				// The width is set after show, so the popup spans the screen width.
				dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			}
		});
	}

	/**
	 * True only for RTL languages on a device whose Build.MODEL exactly equals an entry in
	 * rtl_devices.
	 */
	public static boolean isRTLProblematicDevice() {
		if (BasePicoActivity.checkIfRTLView()) {
			String[] rtlDevices = AndroidAdapter.getContext().getResources().getStringArray(R.array.rtl_devices);
			String currentDevice = Build.MODEL;
			Log.d(TAG, "Model: " + currentDevice);
			for (int i = 0; i < rtlDevices.length; i++) {
				String device = rtlDevices[i];
				if (device.equals(currentDevice)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * A null title and an icon id of -1 are both skipped. okButton is wrapped so that a null
	 * listener still gives a positive button that only closes the dialog.
	 */
	public void createAlertDialog(Context ctx, String title, String msg, final OnClickListener okButton, String okButtonLabel, int imageIconResId) {
		// Only one location dialog is shown at a time across all activities, because
		// locationDialog is static; a second request while it is showing is logged and dropped,
		// and its listener is never attached.
		if (locationDialog != null && locationDialog.isShowing()) {
			Log.d(TAG, "Dialog is showing already");
		} else {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(ctx);

			// Setting Dialog Title
			if (title != null) {
				alertDialog.setTitle(title);
			}

			if (imageIconResId != -1) {
				// Setting Icon to Dialog
				alertDialog.setIcon(imageIconResId);
			}

			// Setting Dialog Message
			alertDialog.setMessage(msg);

			// Setting go to Settings Button
			OnClickListener settingsButton = new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (okButton != null) {
						okButton.onClick(dialog, which);
					}
				}
			};

			// Setting go to Settings Button
			if (settingsButton != null) {
				alertDialog.setPositiveButton(okButtonLabel, settingsButton);
			}

			// Showing Alert Message
			locationDialog = alertDialog.create();
			locationDialog.show();
		}

	}

	/**
	 * Creates a location disabled message, with a settings button
	 */
	public void handleLocationDisabledError(OnClickListener settingsButton) {
		createAlertDialog(this, getString(R.string.location_1_disabled_warning_title), getString(R.string.location_1_disabled_warning_message), settingsButton,
				getString(R.string.location_1_disabled_warning_settings), android.R.drawable.ic_dialog_alert);
	}

	/**
	 * Uses the "not allowed" strings; okButton runs when the user taps the dialog's only button.
	 */
	public void handleLocationNotAllowedError(OnClickListener okButton) {
		createAlertDialog(this, getString(R.string.location_2_not_allowed_warning_title), getString(R.string.location_2_not_allowed_warning_message), okButton,
				getString(R.string.location_2_not_allowed_warning_ok), android.R.drawable.ic_dialog_alert);
	}

	/**
	 * Registered only while the screen is in the foreground (onResume to onPause). On the
	 * handler's thread it resyncs the toggle from preferences, then shows the not-allowed or
	 * location-disabled dialog when use_location_service is true; other results only resync the
	 * toggle.
	 */
	public ACLocationManagerWrapper.VoipPolicyChangedCallback voipPolicyChangedCallback = new ACLocationManagerWrapper.VoipPolicyChangedCallback() {
		@Override
		public void policyChanged(final ConnectionManager.VoipPolicyResult policyResult) {
			Log.d(TAG, "policyChanged: " + className);
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (pelephoneINCheckbox != null) {
						pelephoneINCheckbox.setEnabled(Prefs2.getBoolean(Prefs2.PF.PELEPHONE_IN_DIALPAD_BUTTON_ENABLED));
						pelephoneINCheckbox.setChecked(Prefs2.getBoolean(Prefs2.PF.PELEPHONE_IN_ENABLED));
					}
					switch (policyResult) {
						case NOT_ALLOWED: {
							if (PicoUtils.getStringBoolean(R.string.use_location_service)) {
								DialogInterface.OnClickListener settingsButton = new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
									}
								};
								handleLocationNotAllowedError(settingsButton);
							}
							break;
						}
						case LOCATION_SERVICE_DISABLED: {
							if (PicoUtils.getStringBoolean(R.string.use_location_service)) {
								DialogInterface.OnClickListener settingsButton = new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
										Intent callGPSSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
										startActivityForResult(callGPSSettingIntent, LOCATION_ENABLE_REQUEST);
									}
								};
								handleLocationDisabledError(settingsButton);
							}
							break;
						}
					}
				}
			});
		}
	};

}
