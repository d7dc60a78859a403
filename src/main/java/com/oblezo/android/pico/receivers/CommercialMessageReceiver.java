package com.oblezo.android.pico.receivers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.oblezo.android.notification.CommercialMessageObject;
import com.oblezo.android.notification.CommercialMessageUtils;
import com.oblezo.android.notification.NotificationUtils;
import com.oblezo.android.pico.BasePicoActivity;
import com.oblezo.android.pico.PhApp;
import com.oblezo.android.pico.SplashActivity;

/**
 * A tap on the commercial message notification: shows the message as a popup on the screen in
 * front, or opens the application when no screen is in front.
 */
public class CommercialMessageReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Removed first, so the notification goes away in both branches.
		NotificationUtils.getInstance().removeNotificationCommercialPopup();
		Activity current = PhApp.getCurrentActivity();
		if (current instanceof BasePicoActivity) {
			CommercialMessageObject message = CommercialMessageUtils.takeCommercialMessage();
			// When no message is waiting, nothing is shown.
			if (message != null)
				((BasePicoActivity) current).popupMessageDialog(message.getMsg(), message.getTitle(), message.getUrl());
		} else {
			Intent start = new Intent(context, SplashActivity.class);
			// The receiver's context is not an activity, so starting one needs
			// FLAG_ACTIVITY_NEW_TASK.
			start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(start);
		}
	}
}
