package com.oblezo.android.pico.paltel;

import java.util.ArrayList;
import java.util.List;

import android.database.Cursor;
import android.provider.ContactsContract;

import com.ixlator.android.cmmsclient.data.AddressBookSyncRequest;
import com.ixlator.android.cmmsclient.data.AddressBookSyncResponse;
import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.ixlator.android.cmmsclient.data.JsonManagerException;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.mvutil.Log;

/**
 * The address book sync with the CMMS (when the user allowed it): the device's phone numbers go
 * to the server, which answers which of them use the service.
 */
public class CMMSAdderessBookRecords {

	private static final String TAG = "CMMSAdderessBookRecords";
	private static CMMSAdderessBookRecords instance;
	/**
	 * The numbers of the last successful sync. This stays null until then, so the first check
	 * always syncs.
	 */
	private List<String> syncedNumbers;
	/**
	 * Starts empty, so getRegisteredNumbers never copies null before the first sync.
	 */
	private List<String> registeredNumbers = new ArrayList<String>();

	public static synchronized CMMSAdderessBookRecords getInstance() {
		if (instance == null)
			instance = new CMMSAdderessBookRecords();
		return instance;
	}

	private static List<String> readPhoneNumbers() {
		List<String> numbers = new ArrayList<String>();
		Cursor c = null;
		try {
			c = AndroidAdapter.getContext().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER }, null, null, null);
			// Rows without a number are skipped. A query that fails partway returns the numbers
			// read so far, possibly none.
			while (c != null && c.moveToNext()) {
				if (c.getString(0) != null)
					numbers.add(c.getString(0));
			}
		} catch (Exception e) {
			Log.e(TAG, "can't read the contacts", e);
		} finally {
			if (c != null)
				c.close();
		}
		return numbers;
	}

	/** Sends the whole address book; the server replaces what it had. */
	public synchronized void syncAddressBookRecords() throws JsonManagerException {
		// Even an empty or unreadable address book is sent.
		List<String> numbers = readPhoneNumbers();
		AddressBookSyncResponse response = CmmsApi.checkAddressBookRecords(Prefs.getUsername(), true,
				new AddressBookSyncRequest(numbers));
		// Without a reply, the synced and registered numbers stay as they were, so the next check
		// sends again.
		if (response == null)
			throw new JsonManagerException("no address book reply", null);
		syncedNumbers = numbers;
		registeredNumbers = response.getRegisteredNumbers();
	}

	/** Syncs again when the user allows it and the address book changed since the last sync. */
	public synchronized void CheckSyncedContacts() {
		if (!Prefs2.getBoolean(Prefs2.PF.PALTEL_ALLOW_ADDRESSBOOK))
			return;
		// List equality depends on order, so the same numbers read in another order count as a
		// change and trigger a sync.
		if (syncedNumbers != null && syncedNumbers.equals(readPhoneNumbers()))
			return;
		try {
			syncAddressBookRecords();
		} catch (JsonManagerException e) {
			Log.e(TAG, "address book sync failed", e);
		}
	}

	/** The numbers of the address book that use the service. */
	public synchronized List<String> getRegisteredNumbers() {
		// A copy, so callers cannot change the stored list.
		return new ArrayList<String>(registeredNumbers);
	}
}
