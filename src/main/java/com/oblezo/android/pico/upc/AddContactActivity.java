package com.oblezo.android.pico.upc;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;

import com.oblezo.android.pico.R;
import com.oblezo.mvutil.ui.GUIUtils;

/**
 * Puts the "NUMBER" extra into the address book: as a new contact ("IS_ADD" true) or added to a
 * contact the user picks.
 */
public class AddContactActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent;
		// A missing IS_ADD counts as add.
		if (getIntent().getBooleanExtra("IS_ADD", true)) {
			intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
		} else {
			// Insert-or-edit lets the user pick an existing contact or create a new one.
			intent = new Intent(Intent.ACTION_INSERT_OR_EDIT).setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
		}
		// A missing NUMBER leaves the phone field empty.
		intent.putExtra(ContactsContract.Intents.Insert.PHONE, getIntent().getStringExtra("NUMBER"));
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			GUIUtils.createToast(this, getString(R.string.no_app_error));
		}
		// Finishes whether or not an app took the intent. This screen only forwards it.
		finish();
	}
}
