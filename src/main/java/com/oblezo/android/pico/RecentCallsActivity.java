/*
 * Builds its list from the calls table each time it comes to the front, so calls logged while it
 * was hidden show on return. onCreate only sets the layout and title.
 */
package com.oblezo.android.pico;

import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.oblezo.android.pico.keypad.CallsTable;

import java.util.ArrayList;
import java.util.List;

/**
 * The recent calls tab: the calls of the call log, newest first, with their kind and time.
 */
public class RecentCallsActivity extends BasePicoActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_list);
		((TextView) findViewById(R.id.screen_title)).setText(R.string.tab_recents);
	}

	@Override
	public void onResume() {
		super.onResume();
		String[] kinds = getResources().getStringArray(R.array.call_types);
		List<String> calls = new ArrayList<String>();
		Cursor c = CallsTable.getInstance().getReadableDatabase().rawQuery("SELECT number, type, time FROM calls ORDER BY time DESC", null);
		try {
			while (c.moveToNext()) {
				// The stored type is 1-based: type 1 takes the first entry of call_types and type
				// 2 the second. The time is epoch milliseconds shown as day.month. and 24-hour
				// time, e.g. "03.07. 14:05".
				calls.add(c.getString(0) + "  " + kinds[c.getInt(1) - 1] + "  " + DateFormat.format("dd.MM. kk:mm", c.getLong(2)));
			}
		} finally {
			c.close();
		}
		((ListView) findViewById(R.id.screen_list)).setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, calls));
		TextView empty = (TextView) findViewById(R.id.screen_empty);
		empty.setText(R.string.recents_empty);
		// The empty-state text shows only when the query returned no rows.
		empty.setVisibility(calls.isEmpty() ? View.VISIBLE : View.GONE);
	}
}
