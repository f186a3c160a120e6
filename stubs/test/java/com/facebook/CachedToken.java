/*
 * With the SDK not initialized, a null userId writes nothing, so any cached token stays. With it
 * initialized, null clears the current token.
 */
package com.facebook;

import android.content.Context;

import org.cocos2dx.Params;
import org.cocos2dx.stubs.Network;
import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for a Facebook login on an earlier run: a token for the graph's user where the SDK's
 * token cache reads it (or, once the SDK runs in this JVM, where the SDK keeps it).
 */
public class CachedToken {
    /** Saves a new token for userId, or none for null; returns the token. */
    public static String save(String userId) {
        AccessToken token = userId == null ? null : new AccessToken(Network.token(userId), Params.facebook_app_id, userId, null, null, null, null, null, null);
        if (FacebookSdk.isInitialized())
            AccessTokenManager.getInstance().setCurrentAccessToken(token);
        else if (token != null)
            new AccessTokenCache(RuntimeEnvironment.getApplication().getSharedPreferences(AccessTokenManager.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE), null).save(token);
        return token == null ? null : token.getToken();
    }
}
