/*
 * Each call consumes the next intent started for result, so calls must follow the order in which
 * the SDK started its screens. login also needs the user already created by Network.user, because
 * grant reads that node.
 */
package com.facebook.login;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookException;
import com.facebook.internal.NativeProtocol;

import org.cocos2dx.stubs.Network;
import org.json.JSONException;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * Stand-in for Facebook's login and dialog screens: answers the intent the SDK started for result
 * back through the activity's onActivityResult, as those screens do.
 */
public class FacebookScreens {
    /** The login screen: userId grants what is asked, logs in and gets a new token, which is returned. */
    public static String login(Activity activity, String userId) throws JSONException {
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        LoginClient.Request request = started.intent.getBundleExtra(LoginFragment.REQUEST_KEY).getParcelable(LoginFragment.EXTRA_REQUEST);
        Network.grant(userId, request.getPermissions());
        AccessToken token = new AccessToken(Network.token(userId), request.getApplicationId(), userId, request.getPermissions(), null, AccessTokenSource.WEB_VIEW, null, null, null);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra(LoginFragment.RESULT_KEY, LoginClient.Result.createTokenResult(request, token)));
        return token.getToken();
    }

    /**
     * A dialog (game request, share) ends with the results given as key, value pairs, or with the
     * error (FacebookOperationCanceledException when the user cancels). Returns the parameters the
     * web dialog was opened with.
     */
    public static Bundle answer(Activity activity, FacebookException error, String... results) {
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        Bundle bundle = new Bundle();
        for (int i = 0; i < results.length; i += 2)
            bundle.putString(results[i], results[i + 1]);
        shadowOf(activity).receiveResult(started, error == null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, NativeProtocol.createProtocolResultIntent(started, bundle, error));
        return NativeProtocol.getMethodArgumentsFromIntent(started).getBundle(NativeProtocol.WEB_DIALOG_PARAMS);
    }
}
