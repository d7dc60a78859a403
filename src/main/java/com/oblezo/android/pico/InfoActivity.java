package com.oblezo.android.pico;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Explains a state: the title and text resources of the "title_ref" and "message_ref" extras.
 */
public class InfoActivity extends BasePicoActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Zero means no resource was given. The title or text is then left empty, because
		// getString(0) would throw.
		int titleRef = getIntent().getIntExtra("title_ref", 0);
		int messageRef = getIntent().getIntExtra("message_ref", 0);
		showText(this, titleRef == 0 ? "" : getString(titleRef), messageRef == 0 ? "" : getString(messageRef));
	}

	/** Shows a text screen on the activity; its OK button closes the activity. */
	public static void showText(final Activity activity, CharSequence title, CharSequence text) {
		// This replaces whatever content view the activity had. The other text screens reuse this
		// layout through here.
		activity.setContentView(R.layout.screen_text);
		((TextView) activity.findViewById(R.id.screen_title)).setText(title);
		((TextView) activity.findViewById(R.id.screen_text)).setText(text);
		activity.findViewById(R.id.screen_ok_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activity.finish();
			}
		});
	}
}
