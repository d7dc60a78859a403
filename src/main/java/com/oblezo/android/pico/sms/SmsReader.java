package com.oblezo.android.pico.sms;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.widget.EditText;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.R;
import com.oblezo.mvutil.Log;

/**
 * Finds a sign-up code in SMS: in the inbox, and in SMS that arrive while the code screen shows.
 */
public class SmsReader {

	private static final String TAG = "SmsReader";
	private static BroadcastReceiver receiver;
	private static String[] patterns;
	private static String codeFormat;
	private static Context context;

	/**
	 * The code in a message that matches one of the patterns: the part of the match in the code
	 * format; null when there is none.
	 */
	public static String findCode(String body, String[] patternsList, String uuidFormatPattern) {
		if (body == null)
			return null;
		for (String pattern : patternsList) {
			// Patterns are tried in array order, each using its first match only. If the code
			// format is not in that match, the next pattern is tried. For example, "code: \\S+"
			// matches "code: 1234" and the format "\\d+" then yields "1234".
			Matcher m = Pattern.compile(pattern).matcher(body);
			if (m.find()) {
				Matcher code = Pattern.compile(uuidFormatPattern).matcher(m.group());
				if (code.find())
					return code.group();
			}
		}
		return null;
	}

	/** The code in the newest inbox SMS that has one, null when none has. */
	public static String getPatternFromNativeSmsList(String[] patternsList, String uuidFormatPattern) {
		Cursor c = null;
		try {
			// Newest first. Without SMS read permission the query throws; that is logged and null
			// is returned.
			c = AndroidAdapter.getContext().getContentResolver().query(Uri.parse("content://sms/inbox"),
					new String[] { "body" }, null, null, "date DESC");
			while (c != null && c.moveToNext()) {
				String code = findCode(c.getString(0), patternsList, uuidFormatPattern);
				if (code != null)
					return code;
			}
		} catch (Exception e) {
			Log.e(TAG, "can't read the SMS inbox", e);
		} finally {
			if (c != null)
				c.close();
		}
		return null;
	}

	/** Fills the field with the code of an SMS that arrives. */
	public static synchronized void addSmsBroadcastReceiver(Context ctx, final EditText codeField) {
		// At most one receiver at a time. The patterns and format are static and shared.
		removeSmsBroadcastReceiver(ctx);
		patterns = ctx.getResources().getStringArray(R.array.sms_patterns_array);
		codeFormat = ctx.getString(R.string.sms_pattern_uuid_format);
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
				// Each part of a multipart SMS is checked on its own, and the last code found
				// fills the field.
				for (int i = 0; messages != null && i < messages.length; i++) {
					String code = findCode(messages[i].getMessageBody(), patterns, codeFormat);
					if (code != null)
						codeField.setText(code);
				}
			}
		};
		// Registered on the application context, so it outlives the activity until
		// removeSmsBroadcastReceiver. The same context is used to unregister.
		context = ctx.getApplicationContext();
		IntentFilter filter = new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
		// The overload with the export flag exists from TIRAMISU; earlier versions use the
		// two-argument call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
		else
			context.registerReceiver(receiver, filter);
	}

	public static synchronized void removeSmsBroadcastReceiver(Context ctx) {
		// Does nothing when nothing is registered, so calling it twice is harmless.
		if (receiver != null && context != null) {
			context.unregisterReceiver(receiver);
			receiver = null;
		}
	}
}
