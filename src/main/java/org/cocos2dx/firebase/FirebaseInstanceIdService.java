/*
 * Tells native code through FirebaseMessagingService that the token changed, but only once the
 * native library is loaded, then hands the current instance ID token to AppsFlyer as its
 * uninstall-tracking token.
 */
package org.cocos2dx.firebase;

import com.appsflyer.AppsFlyerLib;
import com.google.firebase.iid.FirebaseInstanceId;

import org.cocos2dx.lib.Cocos2dxActivity;

//------------------------------------------------------------------------------
public class FirebaseInstanceIdService extends com.google.firebase.iid.FirebaseInstanceIdService 
{	
	@Override
	public void onTokenRefresh() 
	{
		// The native method cannot be called before its library is loaded.
		if (Cocos2dxActivity.nativeLibraryLoaded)
			FirebaseMessagingService.onTokenRefresh ();

		FirebaseInstanceId instance = FirebaseInstanceId.getInstance ();
		if (instance == null)
			return;

		String refreshedToken = instance.getToken ();
		AppsFlyerLib.getInstance ().updateServerUninstallToken (getApplicationContext (), refreshedToken);
	}
}
//------------------------------------------------------------------------------
