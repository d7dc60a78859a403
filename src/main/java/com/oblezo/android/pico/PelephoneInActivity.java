/*
 * Shows and toggles the Pelephone IN setting for the stored Pelephone username. onCreate registers
 * the activity as the PelephoneLoginHandler listener and asks for the client status.
 * onGetClientStatusResult and onUpdateClientStatusResult then build the screen through inScreen,
 * which wires the checkbox to send a status update whose reply comes back to
 * onUpdateClientStatusResult. A progress dialog is shown before each server request or VoIP policy
 * check and hidden when its answer arrives. The status field keeps the last code sent so that a
 * retry can resend it.
 */
package com.oblezo.android.pico;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ixlator.android.cmmsclient.api.CmmsApiGetPopupResponse;
import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.gcm.GCMWrapper;
import com.oblezo.android.pico.login.ConnectionManager;
import com.oblezo.android.pico.login.ConnectionManager.VoipPolicyResult;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.paltel.PaltelErrorAndMessageHandler;
import com.oblezo.android.pico.paltel.PaltelErrorAndMessageHandler.ErrorButtonCallBack;
import com.oblezo.android.pico.pelephone.PelephoneLoginGuiListener;
import com.oblezo.android.pico.pelephone.PelephoneLoginHandler;
import com.oblezo.android.pico.policy.ACLocationManagerWrapper;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.preferences.Prefs2.PF;
import com.oblezo.android.pico.uicallbacks.CallBackHandler;
import com.oblezo.mvutil.Log;

public class PelephoneInActivity extends BasePicoActivity implements PelephoneLoginGuiListener{
	private static final String TAG = "PelephoneInActivity";
	/**
	 * Whether IN is on, as last reported by the server, the stored preference or the checkbox;
	 * inScreen uses it to tick the checkbox and to pick the on or off text.
	 */
	private boolean INEnabled = false;
	/**
	 * Last status code passed to runUpdateClientStatus: 1 when the checkbox is ticked, 2 when it
	 * is cleared, and 6 when the screen is in its off state; the update retry resends it.
	 */
	private int status;
	/**
	 * Null whenever no dialog is showing; showProgressDialog and hideProgressDialog rely on that,
	 * so repeated calls keep at most one dialog.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Intent extra; when true the OK button is shown, otherwise it is removed from the layout with
	 * GONE.
	 */
	public static final String SHOW_OK_BUTTON = "show_ok_button";
	private boolean showOkButton = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pelephone_in_screen);
		showOkButton = getIntent().getBooleanExtra(SHOW_OK_BUTTON, false);
		
		Button okButton = (Button) findViewById(R.id.in_ok_button);
		if (!showOkButton) {
			okButton.setVisibility(View.GONE);
		} else {
			okButton.setVisibility(View.VISIBLE);
		}
		// Registered before the request is sent so that the status reply reaches
		// onGetClientStatusResult, which hides the dialog shown here.
		PelephoneLoginHandler.getInstance().setLoginGuiListener(this);
		showProgressDialog();
		PelephoneLoginHandler.getInstance().runGetClientStatus(Prefs2.getString(PF.PELEPHONE_USERNAME));
		if (PicoUtils.getStringBoolean(R.string.use_location_service)) {
			ACLocationManagerWrapper.getInstance().startLocationUpdates();
		}
	}
	
	/**
	 * Builds the screen for the given state. off is true when the VoIP policy blocks use, or when
	 * there is no push registration token; it then locks the checkbox, turns off the dialpad IN
	 * button preference and makes any click send status 6.
	 */
	private void inScreen(boolean off) {
		CheckBox cb = (CheckBox) findViewById(R.id.pelephone_in_cb);
		TextView info1 = (TextView) findViewById(R.id.info_1_tv);
		TextView info2 = (TextView) findViewById(R.id.info_2_tv);
		TextView info0 = (TextView) findViewById(R.id.info_0_tv);
		TextView text = (TextView) findViewById(R.id.in_screen_color_text);
		TextView titleCb = (TextView) findViewById(R.id.pelephone_in_cb_tv);
		TextView title = (TextView) findViewById(R.id.textView1);
		// On devices flagged as having right-to-left layout problems, every text on the screen is
		// aligned to START explicitly.
		if (BasePicoActivity.isRTLProblematicDevice()) {
			info1.setGravity(Gravity.START);
			info2.setGravity(Gravity.START);
			info0.setGravity(Gravity.START);
			text.setGravity(Gravity.START);
			titleCb.setGravity(Gravity.START);
			title.setGravity(Gravity.START);
		}
		info1.setText("\u2022 " + getString(R.string.pelephone_in_text_info_1));
		info2.setText("\u2022 " + getString(R.string.pelephone_in_text_info_2));
				
		cb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showProgressDialog();
				// The policy is checked again on every tap, so a change since the screen was built
				// is caught before any update is sent.
				VoipPolicyResult res = ConnectionManager.checkVoipPolicy(true);	
				hideProgressDialog();
				switch (res) {
					case ALLOWED:{
						showProgressDialog();
						int status;
						// Example: with off false and the box just ticked, INEnabled becomes true
						// and status 1 is sent; clearing the box sends 2. With off true, the box
						// state is ignored and 6 is sent.
						if (off) {
							status = 6;
							INEnabled = false;
						} else {
							INEnabled = cb.isChecked();
							if (INEnabled) {	status = 1; } 
							else { status = 2; }
						}
						// kept for the retry after a failed update
						PelephoneInActivity.this.status = status;
						PelephoneLoginHandler
								.getInstance()
								.runUpdateClientStatus(Prefs2.getString(PF.PELEPHONE_USERNAME), status);
						break;
					}
					// The dialpad IN button preference is cleared before any message is shown, so
					// it stays off even if the user dismisses the dialog.
					case NOT_ALLOWED:
						Prefs2.setBoolean(PF.PELEPHONE_IN_DIALPAD_BUTTON_ENABLED, false);
						if (PicoUtils.getStringBoolean(R.string.use_location_service)) {
							DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
						        @Override
						        public void onClick(DialogInterface dialog, int which) {
						            dialog.cancel();
						        }
						    };
						    handleLocationNotAllowedError(dialogClickListener);
						    break;
						} else {
							Prefs2.setBoolean(PF.PELEPHONE_IN_DIALPAD_BUTTON_ENABLED , false);
							PaltelErrorAndMessageHandler.handleConnectionError(
									PelephoneInActivity.this, 
									null, 
									getString(R.string.pelephone_in_home_error), 
									"");
							break;
						}
					case LOCATION_SERVICE_DISABLED:
						if (PicoUtils.getStringBoolean(R.string.use_location_service)) {
							DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
						        @Override
						        public void onClick(DialogInterface dialog, int which) {
						        	dialog.cancel();
						            Intent callGPSSettingIntent = new Intent(
						                    android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						            startActivityForResult(callGPSSettingIntent, LOCATION_ENABLE_REQUEST);
						        }
						    };
						    handleLocationDisabledError(dialogClickListener);
						    break;
						}
					// LOCATION_SERVICE_DISABLED falls through to here when the location service
					// flag is false, so that case shows nothing.
					default:
						break;
				}
			}
		});
		// Written on every rebuild, so the dialpad IN button preference follows the off state of
		// the latest screen.
		Prefs2.setBoolean(PF.PELEPHONE_IN_DIALPAD_BUTTON_ENABLED , !off);
		if (off) {
			cb.setClickable(false);
		}
		cb.setChecked(INEnabled);
		Button okButton = (Button) findViewById(R.id.in_ok_button);
		// Opens PelephonePopupActivity only when the stored IN preference is on; the activity
		// finishes either way.
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Prefs2.getBoolean(PF.PELEPHONE_IN_ENABLED)) {
					startActivity(new Intent(PelephoneInActivity.this, PelephonePopupActivity.class));
				}
				finish();
			}
		});
		if (!showOkButton) {
			okButton.setVisibility(View.GONE);
		} else {
			okButton.setVisibility(View.VISIBLE);
		}
		setText(INEnabled);
	}
	
	public void onGetPopupResult(CmmsApiGetPopupResponse cagp, int errorCode) {
	}
	
	public void onSignPopupResult(PelephoneResultState resultState, int errorCode) {
	}
	
	/**
	 * Reply to runUpdateClientStatus, whether it was sent from the checkbox, from the retry below
	 * or from the background update in onGetClientStatusResult.
	 */
	public void onUpdateClientStatusResult(PelephoneResultState resultState, int errorCode) {
		hideProgressDialog();
		if (resultState == PelephoneResultState.SUCCESS ) {
			String token = GCMWrapper.getInstance().getRegistrationId();
			boolean off = token == null;
			// INEnabled is read back from the preference rather than from the checkbox, so the
			// rebuilt screen shows the stored state.
			INEnabled = Prefs2.getBoolean(PF.PELEPHONE_IN_ENABLED);
			inScreen(off);
			Log.d(TAG, "IN Enabled = " + Prefs2.getBoolean(PF.PELEPHONE_IN_ENABLED));
			// The phone layer is marked uninitialized and then reinitialized, the account is
			// refreshed, and listeners are told of the new state, in that order.
			MVPhoneCommands.setPhoneInitialized(false);
			PhApp.reinitPhoneThread(AndroidAdapter.getContext());
			LoginManager.updateAccount();
			CallBackHandler.pelephoneInChanged(INEnabled);
		} else {
			// Retry resends the status field, which holds the code from the last attempted update.
			PaltelErrorAndMessageHandler.handleConnectionError(PelephoneInActivity.this, new ErrorButtonCallBack() {
				public void onRetryClick() {
					showProgressDialog();
					PelephoneLoginHandler
					.getInstance()
					.runUpdateClientStatus(Prefs2.getString(PF.PELEPHONE_USERNAME),
							status);
				}

				public void onOkClick() { }
			}, getString(R.string.connection_error_message), "");
		}
	}
	/**
	 * A status of -1 takes the error path; any other value counts as enabled only when it equals
	 * 1.
	 */
	public void onGetClientStatusResult(int _status, int errorCode) {
		hideProgressDialog();
		if (_status != -1) {
			INEnabled = (_status == 1);
			CallBackHandler.pelephoneInChanged(INEnabled);
			String token = GCMWrapper.getInstance().getRegistrationId();
			boolean off = token == null;
			// Without a push registration token, status 6 is sent on a new thread, and its reply
			// returns through onUpdateClientStatusResult.
			if(off)
			{ 
				status = 6;
				new Thread(new Runnable() {
					public void run() {
						PelephoneLoginHandler.getInstance().runUpdateClientStatus(Prefs2.getString(PF.PELEPHONE_USERNAME), 6);
					}
				}).start();
			}
			showProgressDialog();
			VoipPolicyResult res = ConnectionManager.checkVoipPolicy(true);
			hideProgressDialog();
			// The policy result then decides off, replacing the token-based value; for example,
			// ALLOWED gives false even when there is no token.
			switch (res) {
				case ALLOWED:
					off = false;
					break;
				// When the location service flag is false, NOT_ALLOWED falls through to the next
				// case, which sets off again and breaks without a dialog.
				case NOT_ALLOWED:
					off = true;
					if (PicoUtils.getStringBoolean(R.string.use_location_service)) {
						DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					        @Override
					        public void onClick(DialogInterface dialog, int which) {
					            dialog.cancel();
					        }
					    };
					    handleLocationNotAllowedError(dialogClickListener);
					    break;
					}
				case LOCATION_SERVICE_DISABLED:
					off = true;
					if (PicoUtils.getStringBoolean(R.string.use_location_service)) {
						DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					        @Override
					        public void onClick(DialogInterface dialog, int which) {
					        	dialog.cancel();
					            Intent callGPSSettingIntent = new Intent(
					                    android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					            startActivityForResult(callGPSSettingIntent, LOCATION_ENABLE_REQUEST);
					        }
					    };
					    handleLocationDisabledError(dialogClickListener);
					    break;
					}
					break;
			}
			inScreen(off);
		} else {
			PaltelErrorAndMessageHandler.handleConnectionError(PelephoneInActivity.this, new ErrorButtonCallBack() {
				public void onRetryClick() {
					showProgressDialog();
					PelephoneLoginHandler
					.getInstance()
					.runGetClientStatus(Prefs2.getString(PF.PELEPHONE_USERNAME));
				}

				// finish is posted to the handler rather than called directly; with a null handler
				// the activity stays open.
				public void onOkClick() {
					if (handler != null) {
						handler.post(new Runnable() {
							public void run () {
								finish();
							}
						});
					}
				}
			}, getString(R.string.connection_error_message), "");
		}
	}

	@Override
	protected void onDestroy() {
		// The dialog is cancelled before super.onDestroy, and afterwards the activity is
		// unregistered as the login GUI listener.
		hideProgressDialog();
		super.onDestroy();
		PelephoneLoginHandler.getInstance().setLoginGuiListener(null);
	}
	
	public void showProgressDialog() {
		// Does nothing while a dialog is already showing, so nested calls leave a single dialog,
		// which the user cannot cancel.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(PelephoneInActivity.this);
			progressDialog.setMessage(getResources().getString(R.string.progress_dialog_connection_msg));
			progressDialog.setTitle(getResources().getString(R.string.progress_dialog_connection_title));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}

	public void hideProgressDialog() {
		if ( progressDialog!= null) {
			// Reset to null so that the next showProgressDialog builds a new dialog.
			progressDialog.cancel();
			progressDialog=null;
		}
	}
	
	/**
	 * Sets the checkbox title and the colored status text to their on or off strings; each color
	 * comes from a color resource read as a string and parsed.
	 */
	private void setText(boolean isOn) {
		TextView cb = (TextView) findViewById(R.id.pelephone_in_cb_tv);
		TextView tv = (TextView) findViewById(R.id.in_screen_color_text);
		if (isOn) {
			cb.setText(getString(R.string.pelephone_in_text_on_title));
			tv.setTextColor(Color.parseColor(getString(R.color.pelephone_on_color_text)));
			tv.setText(getString(R.string.pelephone_in_text_on));
		} else {
			cb.setText(getString(R.string.pelephone_in_text_off_title));
			tv.setTextColor(Color.parseColor(getString(R.color.pelephone_off_color)));
			tv.setText(getString(R.string.pelephone_in_text_off));
		}
	}
}
