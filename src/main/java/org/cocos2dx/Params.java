/*
 * Holds app-wide constants that the other classes read: the display name, drawable resource ids
 * for the icons, and the keys and ids for billing, analytics and social services.
 */
package org.cocos2dx;

import mobi.rjg.imperial.R;

public class Params {
	public static final String app_name = "Imperial";

	public static final int icon = R.drawable.icon;
	public static final int notification_icon = R.drawable.notification_icon;

	public static final String iap_public_key = "YOUR_IAP_PUBLIC_KEY";
	public static final String iap_prefix = "mobi.rjg.imperial.inapp.";  //inapp product id prefix

	public static final String appsflyer_key = "YOUR_APPSFLYER_KEY"; //Appsflyer key
	public static final String app_id = "YOUR_GOOGLE_APP_ID"; //Google api short app id

	public static final String server_client_id = "YOUR_SERVER_CLIENT_ID"; //Game services app id

	/**
	 * Read by FacebookAdapter.initialize to configure the SDK, and by SocialHelper to keep only
	 * incoming game requests that belong to this app.
	 */
	public static final String facebook_app_id = "YOUR_FACEBOOK_APP_ID"; //app id

	public static final String hockeyapp_app_id = "YOUR_HOCKEYAPP_APP_ID";
	public static final String hockeyapp_app_secret = "YOUR_HOCKEYAPP_APP_SECRET";
	public static final String yandex_metrica_key = "UNKNOWN";
}
