package com.oblezo.android.pico.ui;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The progress dialog shown while a page or a server call loads; cancelable with the back key.
 */
public class ProgressDialogExtended extends ProgressDialog {

	public ProgressDialogExtended(Context context) {
		super(context);
		// Indeterminate: the dialog shows no amount done.
		setIndeterminate(true);
		setCancelable(true);
	}
}
