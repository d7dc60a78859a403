package com.oblezo.android.pico.keypad;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.oblezo.android.infra.AndroidAdapter;

/**
 * The client's call log: number, type (the CallLog.Calls types: 1 incoming, 2 outgoing, 3 missed),
 * time, and whether a missed call was seen.
 */
public class CallsTable extends SQLiteOpenHelper {

	public static final int INCOMING_TYPE = 1;
	public static final int OUTGOING_TYPE = 2;
	public static final int MISSED_TYPE = 3;

	private static final String TABLE = "calls";
	private static CallsTable instance;

	public static synchronized CallsTable getInstance() {
		if (instance == null)
			instance = new CallsTable(AndroidAdapter.getContext());
		return instance;
	}

	private CallsTable(Context context) {
		// Schema version 1. onUpgrade does nothing, so raising the version keeps the old table as
		// it is.
		super(context, "calls.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE
				+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, type INTEGER, time INTEGER, seen INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public synchronized void addCall(String number, int type, long time) {
		ContentValues values = new ContentValues();
		values.put("number", number);
		values.put("type", type);
		values.put("time", time);
		// Only missed calls start unseen. No other type ever counts in getMissedCallsCount.
		values.put("seen", type == MISSED_TYPE ? 0 : 1);
		getWritableDatabase().insert(TABLE, null, values);
	}

	/** The time of the latest call of the number and type, 0 when none. */
	public synchronized long getLastCallTime(String number, int type) {
		Cursor c = getReadableDatabase().rawQuery("SELECT MAX(time) FROM " + TABLE + " WHERE number = ? AND type = ?",
				new String[] { number, String.valueOf(type) });
		try {
			// MAX over no rows still gives one row holding NULL, which getLong reads as 0.
			return c.moveToFirst() ? c.getLong(0) : 0;
		} finally {
			c.close();
		}
	}

	/** The missed calls not yet seen. */
	public synchronized int getMissedCallsCount() {
		Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + TABLE + " WHERE type = ? AND seen = 0",
				new String[] { String.valueOf(MISSED_TYPE) });
		try {
			return c.moveToFirst() ? c.getInt(0) : 0;
		} finally {
			c.close();
		}
	}

	/**
	 * @param number the calls of this number, null for every number
	 * @param type the calls of this type, 0 for every type
	 */
	public synchronized void removeCalls(String number, int type) {
		// The always-true start lets each filter be added with AND. With neither filter, every row
		// is deleted.
		StringBuilder where = new StringBuilder("1 = 1");
		java.util.List<String> args = new java.util.ArrayList<String>();
		if (number != null) {
			where.append(" AND number = ?");
			args.add(number);
		}
		if (type != 0) {
			where.append(" AND type = ?");
			args.add(String.valueOf(type));
		}
		getWritableDatabase().delete(TABLE, where.toString(), args.toArray(new String[args.size()]));
	}
}
