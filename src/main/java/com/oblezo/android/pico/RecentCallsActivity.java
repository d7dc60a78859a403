package com.oblezo.android.pico;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * The recent calls tab.
 */
public class RecentCallsActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_list);
		((TextView) findViewById(R.id.screen_title)).setText(R.string.tab_recents);
		TextView empty = (TextView) findViewById(R.id.screen_empty);
		empty.setText(R.string.recents_empty);
		empty.setVisibility(View.VISIBLE);
	}
}
