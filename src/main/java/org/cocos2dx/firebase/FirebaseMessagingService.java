/*
 * Bridges Firebase Cloud Messaging to the native game. Static helpers read the token and manage
 * topic subscriptions, while activity lifecycle hooks flip a shared flag that decides whether
 * incoming messages become notifications. onInit, onNewIntent and onResume clear the flag and
 * onPause sets it, so onMessageReceived posts notifications only while the activity is paused or
 * before onInit runs. Tapping a notification opens AppActivity with the message's analytics
 * payload as an extra, which onInit or onNewIntent then passes to native code through
 * sendAnalytics.
 */
package org.cocos2dx.firebase;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import mobi.rjg.imperial.R;

import org.cocos2dx.cpp.AppActivity;

//------------------------------------------------------------------------------
public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService
{
	/**
	 * Implemented in native code, so callers must first make sure the native library is loaded, as
	 * FirebaseInstanceIdService does.
	 */
	public static native void onTokenRefresh ();
	/**
	 * Receives the analytics string taken from a tapped notification's intent.
	 */
	public static native void sendAnalytics (String analytics);

	//----------------------------------------------------------------------------
	public static String getToken ()
	{
        String token = FirebaseInstanceId.getInstance ().getToken ();
		// No token may exist yet, so null becomes an empty string and callers never receive null.
		if (token == null)
			token = "";
		Log.d ("FirebaseMessagingService", "getToken = <" + token + ">");
		return token;
	}
    //----------------------------------------------------------------------------
	public static void subscribeToTopic (final String topic)
	{
		FirebaseMessaging.getInstance ().subscribeToTopic (topic);
	}
    //----------------------------------------------------------------------------
	public static void unsubscribeFromTopic (final String topic)
	{
		FirebaseMessaging.getInstance ().unsubscribeFromTopic (topic);
	}
	//----------------------------------------------------------------------------
	// Notifications are only posted while the app is not in the foreground
	private static boolean receiveAvailable = true;
	// Request code of the next notification's pending intent, seeded from the clock so that it
	// differs from those of notifications that an earlier run left
	private static int nextRequestCode = (int)System.currentTimeMillis ();
	//----------------------------------------------------------------------------
	public static void onNewIntent (Intent intent)
	{
		// A new intent means the activity is coming to the front, so messages stop being posted as
		// notifications.
		receiveAvailable = false;
		if (intent != null)
			sendAnalyticsFromIntent (intent);
	}
	//----------------------------------------------------------------------------
	public static void onResume (Activity activity)
	{
		receiveAvailable = false;
		// Clears every notification this app has posted, since the user is now inside the app.
		NotificationManager nm = (NotificationManager)activity.getSystemService (NOTIFICATION_SERVICE);
		nm.cancelAll ();
	}
	//----------------------------------------------------------------------------
	public static void onPause ()
	{
		receiveAvailable = true;
	}
	//----------------------------------------------------------------------------
	public static void onInit (Activity activity)
	{
		receiveAvailable = false;
		// The launch intent carries the analytics extra when the app was started by tapping a
		// notification.
		Intent intent = activity.getIntent ();
		if (intent != null)
			sendAnalyticsFromIntent (intent);
	}
	//----------------------------------------------------------------------------
	public static void sendAnalyticsFromIntent (Intent intent)
	{
		Bundle extras = intent.getExtras ();
		if (extras != null)
		{
			// Only the "analytics" extra is forwarded; an intent without it, such as a plain
			// launch, sends nothing.
			String asAnalytics = extras.getString ("analytics");
			Log.d ("FirebaseMessagingService", "analytics" +  asAnalytics);
			if (asAnalytics != null)
				sendAnalytics (asAnalytics);
		}
	}

	//----------------------------------------------------------------------------
	@Override
	public void onMessageReceived (RemoteMessage remoteMessage)
	{
		// While the app is in front, the message is dropped rather than queued.
		if (!receiveAvailable)
			return;
		Map<String, String> datamap = remoteMessage.getData ();
		Intent it = new Intent (this, AppActivity.class);
		it.addFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// A missing "analytics" key puts a null extra, which sendAnalyticsFromIntent later skips.
		it.putExtra ("analytics", datamap.get ("analytics"));

		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder (this);
		notificationBuilder.setSmallIcon (R.drawable.notification_icon);
		notificationBuilder.setLargeIcon (BitmapFactory.decodeResource (getResources (), R.drawable.icon));
		notificationBuilder.setContentTitle(datamap.get ("title"));
		notificationBuilder.setContentText(datamap.get ("body"));
		notificationBuilder.setGroupSummary (true);
		// Each notification is a group summary whose group is the message's category.
		notificationBuilder.setGroup (datamap.get ("category"));
		notificationBuilder.setAutoCancel(true);
		notificationBuilder.setSound (RingtoneManager.getDefaultUri (RingtoneManager.TYPE_NOTIFICATION));
		// FLAG_ONE_SHOT lets the pending intent be sent only once; its own request code keeps each
		// notification's pending intent, and so its extras, apart from the others'.
		notificationBuilder.setContentIntent (PendingIntent.getActivity (this, nextRequestCode++, it, PendingIntent.FLAG_ONE_SHOT));
		NotificationManagerCompat notificationManager = NotificationManagerCompat.from (this);
		// The body text is the tag, with id 0, so a new message with the same body replaces the
		// earlier notification instead of adding another.
		notificationManager.notify (datamap.get ("body"), 0, notificationBuilder.build ());
		Vibrator v = (Vibrator)getSystemService  (Context.VIBRATOR_SERVICE);
		// Vibrates for 400 milliseconds for each posted notification.
		v.vibrate (400);
	}
	//----------------------------------------------------------------------------
}
//------------------------------------------------------------------------------
