/*
 * Posts and cancels the app's status-bar notifications and broadcasts a launcher badge count. The
 * notifications cover registration state, ongoing and missed calls, messages, XMPP chat, push
 * state, commercial popups, the MAC extraction result, voicemail, updates and NLP. Each kind has
 * its own fixed notification ID, so posting again replaces that entry and the matching remove
 * method cancels only that ID. Callers reach the methods through the getInstance singleton, and
 * the NotificationManager is looked up from AndroidAdapter's context once and cached. The call
 * notifications share one builder and the firstTime flag, so addCustomNotificationCall,
 * addNotificationCall and removeNotificationCall act as one sequence.
 */
package com.oblezo.android.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.ixlator.android.cmpnsclient.service.CmpnsService;
import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.contact.XMPPContact;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.BasePicoActivity;
import com.oblezo.android.pico.CallingActivity;
import com.oblezo.android.pico.ConnectedActivity;
import com.oblezo.android.pico.DialPadActivity;
import com.oblezo.android.pico.LaunchRecentsActivity;
import com.oblezo.android.pico.LaunchTabActivity;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.RecentCallsActivity;
import com.oblezo.android.pico.SettingsActivity;
import com.oblezo.android.pico.SplashActivity;
import com.oblezo.android.pico.keypad.CallsTable;
import com.oblezo.android.pico.login.BasePicoStart;
import com.oblezo.android.pico.login.ConnectionManager;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.receivers.CommercialMessageReceiver;
import com.oblezo.android.pico.receivers.MVPhoneDataStateListener;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.network.NetworkUtils;
import com.oblezo.ws.manager.CmsAttributeWrapper;

import java.util.List;

/**
 * a Utils class for status bar notifications and icons
 *
 */
public class NotificationUtils {
	/**
	 * Notification IDs, one per kind; most are also passed as the request code of that
	 * notification's PendingIntent. Calling notify with an ID that is already shown replaces that
	 * entry instead of adding a second one.
	 */
	private static final int NOTIFICATION_ID = 171;
	private static final int NOTIFICATION_CALL = 172;
	private static final int NOTIFICATION_MISSEDCALL = 173;
	private static final int NOTIFICATION_INCOMING_MESSAGE = 174;
	private static final int NOTIFICATION_PUSH = 175;
	private static final int NOTIFICATION_XMPP_NEW_MESSAGE = 176;
	private static final int NOTIFICATION_XMPP_NEW_JOINER = 177;
	private static final int NOTIFICATION_COMMERCIAL_POPUP = 178;
	private static final int NOTIFICATION_MAC_ID = 179;
	private static final int NOTIFICATION_NEW_VOICE_MAIL = 180;	
	private static final int NOTIFICATION_UPDATE_AVAILABLE = 181;
	private static final int NOTIFICATION_NLP = 182;
	static final String TAG = "NotificationUtils";

	/**
	 * Created on the first getInstance call; getInstance is synchronized, so concurrent first
	 * calls still produce one object.
	 */
	private static NotificationUtils instance;
	/**
	 * Filled on the first getNotificationManager call and reused after that; some methods below
	 * fetch the service from their own context instead.
	 */
	private static NotificationManager notificationManager;
	/**
	 * Extra key on the SplashActivity intents; it carries either the chat jid or the
	 * XMPP_NEW_JOINER value.
	 */
	public static final String NOTIFICATION_MESSAGE = "NOTIFICATION_MESSAGE";
	public static final String XMPP_NEW_JOINER = "newJointer";
	public static final String COMMERCIAL_POPUP = "COMMERCIAL_POPUP";
	/**
	 * Builder shared by every call notification update on ICS and later; it is created once and
	 * kept, so the content intent, ongoing and alert-once options set on it persist from one
	 * update to the next.
	 */
	private NotificationCompat.Builder mBuilder;
	/**
	 * Stays true until the first custom call update has set the builder's content intent;
	 * addNotificationCall sets it back to true, and so does removeNotificationCall when no call is
	 * active.
	 */
	private boolean firstTime = true;
	/**
	 * Invoked by addNotificationNlp after it posts; when null, nothing is notified.
	 */
	public static SettingsActivity.NlpCallback nlpCallback;

	private NotificationUtils() {

	}

	public synchronized static NotificationUtils getInstance() {
		if (instance == null) {
			instance = new NotificationUtils();
		}
		return instance;
	}

	/**
	 * Returns the cached manager, looking it up from AndroidAdapter's context only when the cache
	 * is still null.
	 */
	private static NotificationManager getNotificationManager() {
		if (notificationManager == null) {
			notificationManager = (NotificationManager) AndroidAdapter
					.getContext().getSystemService(
							Context.NOTIFICATION_SERVICE);
		}
		return notificationManager;
	}

	/**
	 * A sticky notification that is changed accordingly to registration state
	 */
	public void setRegisterState(boolean isRegistered) {
		Log.d(TAG, "login state=" + isRegistered);
		// TODO do we want this notification to be sticky ?
		Context context = AndroidAdapter.getContext();
		Intent notify = null;
		// During an active call a tap opens ConnectedActivity; otherwise it opens SplashActivity
		// with SINGLE_TOP, so an instance already on top is reused. setFlags replaces every
		// earlier flag, so the addFlags call below must come after it.
		if (MVPhoneCommands.isActiveCall()) {
			notify = new Intent(context, ConnectedActivity.class);
			Log.d(TAG, "the call state is " + MVPhoneCommands.isActiveCall());
		} else {// when no call we open the splash screen
			notify = new Intent(context, SplashActivity.class);
			notify.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		}
		// Added after the branch so that either target brings an existing instance forward instead
		// of stacking a new one.
		notify.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		Log.d(TAG, "notify is: " + notify);
		String notificationBody = getAppNotificationState(context,isRegistered);
		// Flags 0 means a PendingIntent that already matches this request code and target is
		// reused as it is; the intent carries no extras, so no stale data is carried over.
		PendingIntent contentIntent = PendingIntent.getActivity(context,
				NOTIFICATION_ID, notify, 0);

		int resId;
		// When MVPhoneCommands.isSipAlgNetwork is set, the icon is amber whether or not
		// registration succeeded; only otherwise does isRegistered pick green or red.
		if (MVPhoneCommands.isSipAlgNetwork) {
			resId = R.drawable.indicator_amber;
		} else {
			resId = isRegistered ? R.drawable.indicator_green
					: R.drawable.indicator_red;
		}
		Notification notification = new Notification(resId, null, 0);
		notification.setLatestEventInfo(context, AndroidAdapter.getContext()
				.getString(R.string.desktop_name), notificationBody,
				contentIntent);
		// Assigning flags replaces any default flags; FLAG_ONGOING_EVENT keeps the user from
		// clearing the entry, so it stays until removeRegisterState cancels this ID.
		notification.flags = Notification.FLAG_ONGOING_EVENT;

		getNotificationManager().notify(NOTIFICATION_ID, notification);
	}

	/**
	 * removes the registration status notification
	 */
	public void removeRegisterState() {
		getNotificationManager().cancel(NOTIFICATION_ID);
	}
	/**
	 * noitification send the user to the phone activity, used for opening the call
	 */	
	public void addNotificationCall(Class<?> phoneActivity) {
		// Passes a null uid, so no RemoteUID extra is added and the text line is empty.
		addNotificationCall(phoneActivity, null);
	}

	/**
	 * noitification send the user to the phone activity, used for opening the call
	 * @param phoneActivity the activity to open
	 * @param remoteUid the caller uid to display
	 */	
	public void addNotificationCall(Class<?> phoneActivity, String remoteUid) {
		Log.d(TAG, "Add Call notification=");
		Context context = AndroidAdapter.getContext();
		Intent notify = new Intent(context, phoneActivity);
		if (remoteUid != null)
			notify.putExtra("RemoteUID", remoteUid);
		String displayName ="";
		if (remoteUid != null)
			displayName = remoteUid;
		notify.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		notify.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		// FLAG_CANCEL_CURRENT drops an earlier matching PendingIntent, so the new RemoteUID extra
		// is the one delivered; a change in extras alone would not create a new PendingIntent.
		PendingIntent contentIntent = PendingIntent.getActivity(context,
				NOTIFICATION_CALL, notify,
				PendingIntent.FLAG_CANCEL_CURRENT);
		firstTime = true;
		int resId = R.drawable.icon_connected_phone;

		Notification notification = new Notification(resId, null, 0);
		notification.setLatestEventInfo(context, AndroidAdapter.getContext()
				.getString(R.string.app_name), displayName, contentIntent);
		// Ongoing, so it remains until removeNotificationCall cancels it once no call is active.
		notification.flags = Notification.FLAG_ONGOING_EVENT;

		getNotificationManager().notify(NOTIFICATION_CALL, notification);

	}
	
    /**
     * custom notification for call
     * @param phoneActivity the activity to open
     * @param remoteUid the caller uid to display
     * @param duration the call time to display
     */
    public void addCustomNotificationCall(Class<?> phoneActivity, 
            String remoteUid, String duration) {
        Context context = AndroidAdapter.getContext();
        // The custom layout gets the icon, duration, name and app name; it is rebuilt on every
        // call, so each update carries the latest duration text.
        RemoteViews notificationView = new RemoteViews(context.getPackageName(), R.layout.upc_call_notification);
        Intent notify = new Intent(context, phoneActivity);
        if (remoteUid != null)
            notify.putExtra("RemoteUID", remoteUid);
        String displayName ="";
        if (remoteUid != null)
            displayName = remoteUid;
        int resId = R.drawable.icon_connected_phone;

        notificationView.setImageViewResource(R.id.call_iv, resId);
        notificationView.setTextViewText(R.id.time_tv, duration);
        notificationView.setTextViewText(R.id.name_tv, displayName);
        notificationView.setTextViewText(R.id.app_name_tv, context.getString(R.string.app_name));

        // On ICS and later the shared builder is updated in place; on earlier versions a new
        // Notification and PendingIntent are built on every update.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Created once per singleton and never cleared; removeNotificationCall resets only
            // firstTime.
            if (mBuilder == null) {
                mBuilder = new NotificationCompat.Builder(context);
            }

            // The content intent and alert options are set on the shared builder only for the
            // first update of a call, so later duration updates reuse the same PendingIntent and do
            // not re-alert. firstTime is reset when the call notification is removed or
            // addNotificationCall replaces the PendingIntent, so the next call sets its own.
            if (this.firstTime) {
                // disable audio and heads up for updates
                mBuilder.setOnlyAlertOnce(true);
                // disable swipe to dismiss
                mBuilder.setOngoing(true);

                notify.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                notify.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                PendingIntent intent = PendingIntent.getActivity(context,
                        NOTIFICATION_CALL, notify, PendingIntent.FLAG_CANCEL_CURRENT);

                mBuilder.setContentIntent(intent);
                this.firstTime = false;
            }

            // The icon and content view are set on every update, unlike the intent and alert
            // options above.
            mBuilder.setSmallIcon(resId);
            mBuilder.setContent(notificationView);

            getNotificationManager().notify(NOTIFICATION_CALL, mBuilder.build());
        } else {
            // firstTime is neither read nor changed on this path, so every update recreates the
            // PendingIntent with FLAG_CANCEL_CURRENT.
            Notification notification = new Notification();
            notification.icon = resId;
            notification.contentView = notificationView;

            notify.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            notify.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            PendingIntent intent = PendingIntent.getActivity(context,
                    NOTIFICATION_CALL, notify, PendingIntent.FLAG_CANCEL_CURRENT);
            notification.contentIntent = intent;
            notification.flags = Notification.FLAG_ONGOING_EVENT;

            getNotificationManager().notify(NOTIFICATION_CALL, notification);
        }
       
        
    }
	
	
	/**
	 * Posts or refreshes the single missed-call entry; its text depends on the missed-call total
	 * in CallsTable, not only on displayName.
	 */
	public void addNotificationMissedCall(String displayName) {
		Log.d(TAG, "Add Missed Call notification=");
		Context context = AndroidAdapter.getContext();

		// when the app is closed, launch the splash screen
		boolean launch_recent_activity = LoginManager.getAppState() == LoginManager.AppLoginState.CLOSED;
		// When the app state is CLOSED the flag is true: SplashActivity is opened, given
		// RecentCallsActivity in the first_activity_to_display extra and kept out of recents. In
		// every other state LaunchRecentsActivity is opened directly.
		Class<?> to_launch = launch_recent_activity ? SplashActivity.class :  LaunchRecentsActivity.class ;
		
		
		Intent notify = new Intent(context, to_launch);
		notify.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		notify.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		if (launch_recent_activity)
		{
			notify.putExtra("first_activity_to_display", RecentCallsActivity.class.getName());
			notify.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);			
		}
		PendingIntent contentIntent = PendingIntent.getActivity(context, NOTIFICATION_MISSEDCALL, notify,
				PendingIntent.FLAG_CANCEL_CURRENT);
		// Depend the way the notification is built on the missed calls number
		int missedCallsCount = CallsTable.getInstance().getMissedCallsCount();
		int resId = R.drawable.icon_missed_call;
		String title = context.getString(R.string.desktop_name);
		String message = context.getString(R.string.app_notification_missed_call)+ ": " + displayName;
		// Example: with a count of 1 the text is the missed-call label, ": " and displayName. With
		// a count of 3 it becomes "3 " plus the plural label, and displayName is dropped. A count
		// of 0 also takes the single form.
		if (missedCallsCount > 1) {
			title = context.getString(R.string.desktop_name);
			message = String.valueOf(missedCallsCount) + " " + context.getString(R.string.app_notification_missed_calls);
		}
		// In RTL layouts three spaces are put in front of the message.
		if (BasePicoActivity.checkIfRTLView()){
			message = "   " + message;
		}
		// Uses the current time as the timestamp, while most notifications here pass 0.
		Notification notification = new Notification(resId, null, System.currentTimeMillis());
		notification.setLatestEventInfo(context, title, message, contentIntent);
		// AUTO_CANCEL removes the entry when it is tapped; otherwise removeNotificationMissedCall
		// cancels it.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		getNotificationManager().notify(NOTIFICATION_MISSEDCALL, notification);
	}

	/**
	 * Fixed title and text, and a tap opens DialPadActivity; posting again replaces the entry that
	 * is shown.
	 */
	public void addNotificationIncomingMessage() {
		Log.d(TAG, "Add Incoming Message notification=");
		Context context = AndroidAdapter.getContext();
		Intent notify = new Intent(context, DialPadActivity.class);
		notify.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		notify.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

		PendingIntent contentIntent = PendingIntent.getActivity(context,
				NOTIFICATION_INCOMING_MESSAGE, notify,
				PendingIntent.FLAG_CANCEL_CURRENT);

		int resId = R.drawable.icon_incoming_message;
		String title = context
				.getString(R.string.notification_incoming_message_label_title);
		String message = context
				.getString(R.string.notification_incoming_message_label_msg);

		Notification notification = new Notification(resId, null, 0);
		notification.setLatestEventInfo(context, title, message, contentIntent);

		notification.flags = Notification.FLAG_AUTO_CANCEL;
		getNotificationManager().notify(NOTIFICATION_INCOMING_MESSAGE,
				notification);
	}

	public void removeNotificationMissedCall() {
		getNotificationManager().cancel(NOTIFICATION_MISSEDCALL);
	}

	/**
	 * During an active call this does nothing, so both the ongoing entry and firstTime are kept;
	 * they are cleared only once no call is active.
	 */
	public void removeNotificationCall() {
		if (!MVPhoneCommands.isActiveCall()) {
			getNotificationManager().cancel(NOTIFICATION_CALL);
			firstTime = true;
		}

	}

	public void removeNotificationIncomingMessage() {
		getNotificationManager().cancel(NOTIFICATION_INCOMING_MESSAGE);
	}

	/**
	 * Starts from the unregistered text and replaces it only when registered on Wi-Fi or mobile;
	 * registered with NO_CONNECTION or any other type still returns the unregistered text.
	 */
	private String getAppNotificationState(Context context, boolean isRegistered) {
		String body = context.getString(R.string.app_notification_body_unregistered);		
		if(isRegistered){
            switch (ConnectionManager.getNetworkType()){
            case WIFI_NETWORK:
                // Example for Wi-Fi: the registered label, a space, the SSID label, ": ", then the
                // network name from NetworkUtils.
                body =  context.getString(R.string.app_notification_body_registered) 
                + " " +context.getString(R.string.app_notification_body_ssid) + ": " +  NetworkUtils.returnNetworkName(context); 
                break;
            case MOBILE_NETWORK:
            {
                // On mobile the 2G label replaces the 3G label when the data state listener
                // reports low 3G quality; both branches call returnNetworkName with false.
                if (MVPhoneDataStateListener.getInstance().is3gLowQuality()) {
                    body =  context.getString(R.string.app_notification_body_registered) 
                                            + " " +context.getString(R.string.app_notification_body_2g) + ": " +  NetworkUtils.returnNetworkName(context, false); 
                } else {
                    body =  context.getString(R.string.app_notification_body_registered) 
                            + " " +context.getString(R.string.app_notification_body_3g) + ": " +  NetworkUtils.returnNetworkName(context, false); 
                }
            }
                break;
            case NO_CONNECTION:
            default:
                break;
            
            }
		   
		}
		return body;
	}
	
	/**
	 * Needs both BasePicoStart.xmppUIEnabled() and the xmpp_enable resource equal to "1"; if
	 * either fails, nothing is posted and no sound plays.
	 */
	public void addNotificationXMPPNewMessage(String jid, String message) {
		if (BasePicoStart.xmppUIEnabled()){
			Context c = AndroidAdapter.getContext();
			if (c.getString(R.string.xmpp_enable).equals("1")) {
				int icon = R.drawable.pico_small_logo_green;
				long when = 0;
				Notification notification = new Notification(icon, null, when);
				Intent notificationIntent = new Intent(c, SplashActivity.class);

				notificationIntent.putExtra(NOTIFICATION_MESSAGE, jid);

				// The request code is getValue(jid) plus the base ID, so each jid gets its own
				// PendingIntent carrying its own jid extra. All chats still share one notification
				// ID and replace each other on screen.
				PendingIntent contentIntent = PendingIntent.getActivity(c,
						getValue(jid) + NOTIFICATION_XMPP_NEW_MESSAGE, 
						notificationIntent,
						PendingIntent.FLAG_CANCEL_CURRENT);
				notification.contentIntent = contentIntent;
				// Sets the local jid from Prefs2 before the roster is queried below.
				XMPPAdapter
						.getInstance()
						.setLocalJid(
								Prefs2.getString(Prefs2.PF.XMPP_LOCAL_USERNAME),
								Prefs2.getString(Prefs2.PF.XMPP_DOMAIN));
				XMPPContact contact = XMPPAdapter.getInstance().getContactRoster().getContact(jid);
				// The name derived from the jid is the fallback title; if the jid is in the
				// roster, the contact's name replaces it.
				String tickerText = XMPPAdapter.getInstance().getNameFromJid(jid);
				if (contact != null) {
					tickerText = contact.getName();
				}
				notification.setLatestEventInfo(c, tickerText, message,
						contentIntent);
				notification.icon = icon;

				NotificationManager notificationManager = (NotificationManager) c
						.getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.notify(NOTIFICATION_XMPP_NEW_MESSAGE,
						notification);
				// The Notification itself sets no sound, so PicoUtils plays one after posting.
				PicoUtils.playNitificationSound();
			}
		}
	}

	/**
	 * Position-weighted sum of character codes, used only as a request-code offset. Example: "ab"
	 * gives 97*1 + 98*2 = 293. Null or empty input gives 0, very long strings wrap around in int
	 * arithmetic, and different strings can give the same value.
	 */
	private int getValue(String str) {
		int retValue = 0;
		if (str!=null){
			int strLength = str.length();
			for (int i = 0; i < strLength; i++) {
				int cVal = str.charAt(i);
				retValue+=cVal * (i+1);
			}
		}
		return retValue;
	}

	/**
	 * Unlike addNotificationXMPPNewMessage, this checks only the xmpp_enable resource, not
	 * xmppUIEnabled. The message becomes the text under the desktop name.
	 */
	public void addNotificationXMPPNewJoiner(String message) {
		
		Context c = AndroidAdapter.getContext();
		if (c.getString(R.string.xmpp_enable).equals("1")) {
			int icon = R.drawable.pico_small_logo_green;
			long when = 0;
			Notification notification = new Notification(icon, null, when);
			
			Intent notificationIntent = new Intent(c, SplashActivity.class);

			notificationIntent.putExtra(NOTIFICATION_MESSAGE, XMPP_NEW_JOINER);

			PendingIntent contentIntent = PendingIntent.getActivity(c,
					NOTIFICATION_XMPP_NEW_JOINER, notificationIntent,
					PendingIntent.FLAG_CANCEL_CURRENT);
			notification.contentIntent = contentIntent;
			String title = AndroidAdapter.getContext().getString(R.string.desktop_name);
			String tickerText = message;
			notification.setLatestEventInfo(c, title, tickerText,
					contentIntent);
			notification.icon = icon;
			
			NotificationManager notificationManager = (NotificationManager) c
					.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.notify(NOTIFICATION_XMPP_NEW_JOINER,
					notification);
			PicoUtils.playNitificationSound();
		}
		
	}

	/**
	 * Cancels the one shared chat ID, which clears whichever jid's message is being shown.
	 */
	public void removeNotificationXMPP() {
		getNotificationManager().cancel(NOTIFICATION_XMPP_NEW_MESSAGE);
	}

	public void removeNotificationXMPPNewJoiner() {
		getNotificationManager().cancel(NOTIFICATION_XMPP_NEW_JOINER);
	}

	/**
	 * Posts only when c2dm_push_state_enable is "1". The icon is green for SUCCESS and red for any
	 * other state, the state's toString() is the text, and the entry stays until
	 * removeNotificationPush.
	 */
	public void addNotificationPush(CmpnsService.PushState pushState) {
		
		Context c = AndroidAdapter.getContext();
		if (c.getString(R.string.c2dm_push_state_enable).equals("1")) {
			
			// The PendingIntent is built with an empty intent: tapping it opens nothing.
			PendingIntent contentIntent = PendingIntent.getActivity(c,
					NOTIFICATION_PUSH, new Intent(),
					PendingIntent.FLAG_CANCEL_CURRENT);
			int iconID = pushState == CmpnsService.PushState.SUCCESS ? R.drawable.pico_small_logo_green : R.drawable.pico_small_logo_red;
			Notification notification = new Notification(iconID, null, 0);
			String tickerText = "Push state";
			notification.setLatestEventInfo(c, tickerText, pushState.toString(), contentIntent);
			
			notification.flags = Notification.FLAG_ONGOING_EVENT;
			getNotificationManager().notify(NOTIFICATION_PUSH, notification);
		}
	}
	public void removeNotificationPush() {
		
		getNotificationManager().cancel(NOTIFICATION_PUSH);
	}	
	
	/**
	 * A tap sends a broadcast to CommercialMessageReceiver instead of opening an activity. The
	 * object's title and message become the two text lines, so it must not be null.
	 */
	public void addNotificationCommercialPopup(
			CommercialMessageObject commercialMessageObject) {
		
		Context c = AndroidAdapter.getContext();
		
		int icon = R.drawable.push_message_notification_icon;
		long when = 0;
		Notification notification = new Notification(icon, null, when);
		
		Intent notificationIntent = new Intent(c, CommercialMessageReceiver.class);

		PendingIntent contentIntent = PendingIntent.getBroadcast(c,
				NOTIFICATION_COMMERCIAL_POPUP, notificationIntent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		notification.contentIntent = contentIntent;
		String title = commercialMessageObject.getTitle();
		String tickerText = commercialMessageObject.getMsg();
		notification.setLatestEventInfo(c, title, tickerText,
				contentIntent);
		notification.icon = icon;

		NotificationManager notificationManager = (NotificationManager) c
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Auto-cancel removes the entry when it is tapped.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notificationManager.notify(NOTIFICATION_COMMERCIAL_POPUP,
				notification);

	}

	public void removeNotificationCommercialPopup() {
		getNotificationManager().cancel(NOTIFICATION_COMMERCIAL_POPUP);
	}

	public void removeNotificationMac() {
		getNotificationManager().cancel(NOTIFICATION_MAC_ID);
	}

	/**
	 * Both outcomes use alert_icon; only the three strings differ. A ticker text is passed here,
	 * unlike most notifications in this class, while no content intent or flags are set, so the
	 * user can clear the entry.
	 */
	public void showMacNotification(boolean isExtractSuccess) {
		int icon;
		CharSequence contentTitle;
		CharSequence tickerText;
		CharSequence contentText;
		if(isExtractSuccess) {
			icon=R.drawable.alert_icon;
			contentText=AndroidAdapter.getContext().getString(R.string.mac_address_subtext_sucess);
			contentTitle=AndroidAdapter.getContext().getString(R.string.mac_address_notification_success);
			tickerText=AndroidAdapter.getContext().getString(R.string.mac_address_ticker_success);
		} else {
			icon=R.drawable.alert_icon;
			contentText=AndroidAdapter.getContext().getString(R.string.mac_address_subtext_fail);
			contentTitle=AndroidAdapter.getContext().getString(R.string.mac_address_notification_fail);
			tickerText=AndroidAdapter.getContext().getString(R.string.mac_address_ticker_fail);
		}
		Notification notification = new Notification(icon,tickerText, System.currentTimeMillis());
		notification.setLatestEventInfo(AndroidAdapter.getContext(), contentTitle, contentText, null);
		getNotificationManager().notify(NOTIFICATION_MAC_ID, notification);
	}

	public void removeNotificationNewVoicemail() {
		getNotificationManager().cancel(NOTIFICATION_NEW_VOICE_MAIL);
	}
	/**
	 * Show a notification for a new voicemail.
	 * @param isExist whether voicemail messages are waiting; if false the notification is removed
	 * @param messageCount the number of new messages, or 0 or less if unknown
	 */
	public void showNotificationNewVoicemail(boolean isExist, long messageCount) {
		// When isExist is false, any voicemail entry is removed and the method returns, whatever
		// messageCount holds.
		if (!isExist) {
			Log.d(TAG, "No notification is shown message count < 0" );
			removeNotificationNewVoicemail();
			return;
		}		
		Context context = AndroidAdapter.getContext();
		int resId = R.drawable.ic_stat_communication_voicemail;

		Notification notification;
		notification = new Notification(resId, null, 0);
		Intent notify = new Intent(context, CallingActivity.class);
		String voiceMailNumber = CmsAttributeWrapper.getInstance().getVoiceMailNumber();
		// Falls back to the voice_mail_number resource when the wrapper has no number; the chosen
		// number reaches CallingActivity as phone_number.
		voiceMailNumber = voiceMailNumber!=null?voiceMailNumber:AndroidAdapter.getContext().getString(R.string.voice_mail_number);
		notify.putExtra("phone_number", voiceMailNumber);
		notify.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		notify.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		PendingIntent contentIntent = PendingIntent.getActivity(context, NOTIFICATION_NEW_VOICE_MAIL, notify, PendingIntent.FLAG_CANCEL_CURRENT);
		notification.contentIntent = contentIntent;
		
		String contentTitle =  AndroidAdapter.getContext().getString(R.string.new_voicemail_title);;
		String message = AndroidAdapter.getContext().getString(R.string.new_voicemail_msg1);
		// Example: a count of 1 gives msg1 + " 1 " + msg2, and a count of 4 gives msg1 + " 4 " +
		// msg3. A count of 0 or less gives msg_no_count, a space, then the voicemail number.
		if (messageCount > 0) {
		    String messageStr;
		    if (messageCount == 1) {
		        messageStr = AndroidAdapter.getContext().getString(R.string.new_voicemail_msg2);
		    } else {
		        messageStr = AndroidAdapter.getContext().getString(R.string.new_voicemail_msg3);
		    }
		    message = message + " " + messageCount + " " + messageStr; 
		}else{
			message = AndroidAdapter.getContext().getString(R.string.new_voicemail_msg_no_count) + " " + voiceMailNumber;
		}
		// No flags are set, so the entry is neither ongoing nor auto-cancelled.
		notification.setLatestEventInfo(context, contentTitle, message, contentIntent);

		notification.icon = resId;
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(NOTIFICATION_NEW_VOICE_MAIL, notification);
	}
	
	/**
	 * Same as setBadge(0).
	 */
	public void resetBadge()
	{
		setBadge(0);
	}
	
	
	/**
	 * Broadcasts the launcher badge count for this application's launcher activity.
	 * @param count
	 */
	public void setBadge(int count){
		Context context =AndroidAdapter.getContext();
		// Does nothing unless the show_badge resource reads true, and also returns early when no
		// launcher activity of this package is found.
		if (PicoUtils.getStringBoolean(R.string.show_badge))
		{
			String launcherClassName = getLauncherClassName(context);
	        if(launcherClassName==null){
	            return;
	        }
	        // Any receiver of this action gets the count together with this package's name and its
	        // launcher class name.
	        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
	        intent.putExtra("badge_count", count);
	        intent.putExtra("badge_count_package_name", context.getPackageName());
	        intent.putExtra("badge_count_class_name", launcherClassName);
	        context.sendBroadcast(intent);
		}

	}
	
	// finds the launcher activity of this package
    private String getLauncherClassName(Context context) {
  
      // Queries every MAIN/LAUNCHER activity on the device and returns the first one whose package
      // matches this app's package, ignoring case, or null when none matches.
      PackageManager pm = context.getPackageManager();
      Intent intent = new Intent(Intent.ACTION_MAIN);
      intent.addCategory(Intent.CATEGORY_LAUNCHER);
  
      List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);
      for (ResolveInfo resolveInfo : resolveInfos) {
        String pkgName = resolveInfo.activityInfo.applicationInfo.packageName;
        if (pkgName.equalsIgnoreCase(context.getPackageName())) {
          String className = resolveInfo.activityInfo.name;
          return className;
        }
      }
      return null;
    }	

    /**
     *used to notify the user that a new version of the application is available
     *
     *@param version - new version
     *@param link- full link to the last release
     */    
    public void addNotificationUpdate(String version, String link)
    {
        Log.d(TAG, "update notification for versino: "+ version+ " and link:" + link);
        Context context = AndroidAdapter.getContext();

        // The link is the ACTION_VIEW data, so a tap opens it in whatever app handles that URI.
        Intent notify = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        
        // With flags 0, a PendingIntent that already matches this request code and intent, data
        // included, is reused; a different link produces a different one.
        PendingIntent contentIntent = PendingIntent.getActivity(context,
                NOTIFICATION_UPDATE_AVAILABLE, notify,
                 0);
        int resId = R.drawable.ic_action_get_app;

        Notification notification = new Notification(resId, null, 0);
        
        notification.setLatestEventInfo(context, context.getString(R.string.notification_update_title),context.getString(R.string.notification_update_msg), contentIntent);
        // Ongoing, so it stays until something cancels this ID.
        notification.flags = Notification.FLAG_ONGOING_EVENT;

        getNotificationManager().notify(NOTIFICATION_UPDATE_AVAILABLE, notification);
    }

	/**
	 * Posts a fixed "NLP" text under the desktop name; a tap opens LaunchTabActivity.
	 */
	public void addNotificationNlp() {
		Context c = AndroidAdapter.getContext();

		String message = "NLP";
		int icon = R.drawable.pico_small_logo_green;
		long when = 0;
		Notification notification = new Notification(icon, null, when);
		
		Intent notificationIntent = new Intent(c, LaunchTabActivity.class);

		// Class is Serializable, so the SettingsActivity class travels as a serializable tab_class
		// extra.
		notificationIntent.putExtra("tab_class", SettingsActivity.class);

		PendingIntent contentIntent = PendingIntent.getActivity(c,
				NOTIFICATION_NLP, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		notification.contentIntent = contentIntent;
		String title = AndroidAdapter.getContext().getString(R.string.desktop_name);
		notification.setLatestEventInfo(c, title, message, contentIntent);
		notification.icon = icon;

		NotificationManager notificationManager = (NotificationManager) c
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(NOTIFICATION_NLP, notification);
		// Called only after the notification is posted; skipped when no callback has been
		// assigned.
		if (nlpCallback != null) {
			nlpCallback.onchange();
		}
	}

	/**
	 * Only cancels the entry; unlike addNotificationNlp, it does not invoke nlpCallback.
	 */
	public void removeNotificationNlp() {

		getNotificationManager().cancel(NOTIFICATION_NLP);
	}

}
