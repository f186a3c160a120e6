/*
 * Connects the Facebook SDK to native game code through static state and JNI callbacks. init must
 * store the Activity before initialize runs, because initialize uses it to set up the SDK, a token
 * tracker and the login callbacks, and then marks the adapter ready; the lifecycle and
 * event-logging methods do nothing until that flag is set. Each SDK initialization and each token
 * change runs checkSession. checkSession asks the Graph API for the user's permissions and gender,
 * and tells native code the user is logged in only when both public_profile and user_friends are
 * granted; otherwise it logs out and reports a logout.
 */
package org.cocos2dx.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Currency;
import java.util.List;

import org.cocos2dx.Params;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookAdapter {
	public static final String TAG = "FacebookAdapter";
	/**
	 * These are the values held in m_loggedState. PENDING is set while a validation request is in
	 * flight, and setCurrentAccessTokenValid later settles it to LOGGED or NO.
	 */
	private static final int LOGIN_STATE_NO = 0;
	private static final int LOGIN_STATE_LOGGED = 1;
	private static final int LOGIN_STATE_PENDING = 2;

	/**
	 * Raised at the end of initialize. It guards onResume, onPause, onDestroy, onActivityResult
	 * and the event loggers, so they do nothing before the SDK and callbackManager exist.
	 */
	private static boolean m_isInitialized = false;

	private static int m_loggedState = LOGIN_STATE_NO;

	/**
	 * Token snapshot taken by checkSession and cleared when validation fails. SocialHelper uses it
	 * for all of its Graph requests.
	 */
	private static AccessToken m_currentAccessToken;

	private static Activity m_activity = null;
	private static FacebookAdapter m_instance = null;
	private static FacebookCallback<LoginResult> m_loginCallback;
	/**
	 * Public so SocialHelper can register its dialog callbacks on the same manager. It stays null
	 * until initialize runs.
	 */
	public static CallbackManager callbackManager;
	private static AccessTokenTracker m_accessTokenTracker;

	public static void init(Activity activity) {
		m_activity = activity;
	}

	public static void initialize() {
		Log.d(TAG, "INITIALIZE REQUEST");

		// The application id is set before sdkInitialize so that the SDK starts with the
		// configured id.
		FacebookSdk.setApplicationId(Params.facebook_app_id);

		FacebookSdk.sdkInitialize(m_activity.getApplicationContext(), new FacebookSdk.InitializeCallback() {

			@Override
			public void onInitialized() {
				Log.d(TAG, "ON INITIALIZED");

				if (AccessToken.getCurrentAccessToken() != null) {
					Log.d(TAG, "ON INITIALIZED: HAS ACCESS TOKEN");
				} else {
					Log.d(TAG, "ON INITIALIZED: ACCESS TOKEN IS NULL");
				}

				checkSession();
			}
		});
		
		// Kept in a field so that onDestroy can stop it. Every token change, including a change to
		// null, ends in checkSession.
		m_accessTokenTracker = new AccessTokenTracker() {
			protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
				Log.d(TAG, "ON CURRENT ACCESS TOKEN CHANGED: " + (currentAccessToken != null ? "not null" : "null"));
				if (currentAccessToken != null) {
					Log.d(TAG, "ON CURRENT ACCESS TOKEN CHANGED: HAS ACCESS TOKEN");
					AccessToken.setCurrentAccessToken(currentAccessToken);
				} else {
					Log.d(TAG, "ON CURRENT ACCESS TOKEN CHANGED: ACCESS TOKEN IS NULL");
				}
				checkSession();
			}
		};

		callbackManager = CallbackManager.Factory.create();

		// These callbacks only log. The session itself is handled when the token tracker sees the
		// new token and runs checkSession.
		LoginManager.getInstance().registerCallback(callbackManager,
				new FacebookCallback<LoginResult>() {
					@Override
					public void onSuccess(LoginResult loginResult) {
						Log.d(TAG, "LOGIN SUCCESS");
					}

					@Override
					public void onCancel() {
						Log.d(TAG, "LOGIN CANCEL");
					}

					@Override
					public void onError(FacebookException exception) {
						Log.d(TAG, "LOGIN EXCEPTION: " + exception.toString());
					}
				});

		// Set before onResume below, because onResume is guarded by this flag and would otherwise
		// skip activating app events.
		m_isInitialized = true;
		
		SocialHelper.init(m_activity);

		onResume();
	}

	/**
	 * Returns the snapshot from the last checkSession, not the SDK's live token. It is null before
	 * the first check and after a failed validation.
	 */
	public static AccessToken getCurrentAccessToken() {
		return m_currentAccessToken;
	}

	public static void checkSession() {
		// SDK initialization and token changes can both trigger this. While a validation is
		// pending, further triggers are dropped and the pending request's result decides the
		// state.
		if (m_loggedState != LOGIN_STATE_PENDING) {
			m_currentAccessToken = AccessToken.getCurrentAccessToken();

			if (m_currentAccessToken != null) {
				Log.d(TAG, "CHECK SESSION: HAS ACCESS TOKEN");
				m_loggedState = LOGIN_STATE_PENDING;
				validateCurrentAccessToken();
			} else {
				Log.d(TAG, "ACCESS TOKEN IS NULL");
				// With no token, the code takes the logout path, so native code hears a logout
				// even if it never heard a login.
				setCurrentAccessTokenValid(false);
			}
		}
	}

	/**
	 * This is the only place that moves the state out of PENDING. A valid result with a token
	 * stores LOGGED and passes the user id and token to native code. Any other case clears the
	 * snapshot, resets the state to NO, logs out of the SDK and notifies native code.
	 */
	private static void setCurrentAccessTokenValid(boolean status) {
		Log.d(TAG, "CURRENT ACCESS TOKEN IS VALID: " + (status ? "Yes" : "No"));
		if (status && m_currentAccessToken != null) {
			String id = m_currentAccessToken.getUserId();
			String token = m_currentAccessToken.getToken();
			m_loggedState = LOGIN_STATE_LOGGED;
			nativeOnFacebookLogin(id, token);
		} else {
			m_currentAccessToken = null;
			m_loggedState = LOGIN_STATE_NO;
			LoginManager.getInstance().logOut();
			
			nativeOnFacebookLogout();
		}
	}

	/**
	 * Sends an asynchronous GET to /me for permissions and gender using the snapshot token.
	 * Example: the data [{public_profile, granted}, {user_friends, declined}] leaves
	 * permissionUserFriends false, so the status is false and the user is logged out.
	 */
	private static void validateCurrentAccessToken() {
		Log.d(TAG, "VALIDATE CURRENT ACCESS TOKEN REQUEST");
		Bundle bundle = new Bundle();
		bundle.putString("fields", "permissions,gender");
		new GraphRequest(m_currentAccessToken, "/me", bundle, HttpMethod.GET,
				new GraphRequest.Callback() {
					public void onCompleted(GraphResponse response) {
						boolean status = false;
						try {
							Log.d(TAG, "ON PERMISSIONS");

							JSONObject jsonObject = response.getJSONObject();
							JSONObject jsonPermisions = null;
							if (jsonObject != null) {
								// isNull treats a missing key and a JSON null alike. If
								// permissions is absent, both flags stay false and the token is
								// judged invalid.
								if (!jsonObject.isNull("permissions")) {
									jsonPermisions = jsonObject
											.getJSONObject("permissions");
								}
							}

							boolean permissionUserFriends = false;
							boolean permissionPublicProfile = false;

							if (jsonPermisions != null) {
								if (!jsonPermisions.isNull("data")) {
									JSONArray jsonArray = jsonPermisions
											.getJSONArray("data");
									int count = jsonArray.length();
									for (int i = 0; i < count; i++) {
										String permission = jsonArray
												.getJSONObject(i).getString(
														"permission");
										String permissionStatus = jsonArray
												.getJSONObject(i).getString(
														"status");
										if (permission.equals("user_friends")
												&& permissionStatus
														.equals("granted"))
											permissionUserFriends = true;
										if (permission.equals("public_profile")
												&& permissionStatus
														.equals("granted"))
											permissionPublicProfile = true;
									}
								}
							}

							if (jsonObject != null) {
								if (!jsonObject.isNull("gender")) {
									String gender = jsonObject
											.getString("gender");
									// Gender is forwarded before validity is decided, so native
									// code can receive it even when the session is then
									// invalidated.
									nativeSetGender(gender);
								}
							}

							status = permissionUserFriends
									&& permissionPublicProfile;

						} catch (JSONException e) {
							Log.d(TAG, e.getMessage());
							status = false;
						}

						// This runs on every completion, including after an exception, so the
						// state always leaves PENDING once the callback fires.
						setCurrentAccessTokenValid(status);
					}
				}).executeAsync();
	}

	/**
	 * Starts the login flow only from the NO state; while pending or logged, it does nothing. The
	 * result comes back through onActivityResult and then the token tracker.
	 */
	public static void login() {
		if (m_loggedState == LOGIN_STATE_NO) {
			Log.d(TAG, "LOGIN");
			List<String> permissionNeeds = Arrays
					.asList("public_profile", "user_friends");
			LoginManager.getInstance().logInWithReadPermissions(m_activity,
					permissionNeeds);
		}
	}

	/**
	 * Only logs out of the SDK. The state update and the native notification are left to the token
	 * tracker's checkSession run.
	 */
	public static void logout() {
		Log.d(TAG, "LOGOUT");
		LoginManager.getInstance().logOut();
	}

	/**
	 * Returns 0 for not logged in, 1 for logged in, or 2 while validation is pending.
	 */
	public static int getLoggedState() {
		return m_loggedState;
	}

	public static void onResume() {
		if (m_isInitialized) {
			AppEventsLogger.activateApp(m_activity);
			SocialHelper.onResume();
		}
	}

	public static void onPause() {
		if (m_isInitialized) {
			SocialHelper.onPause();
			AppEventsLogger.deactivateApp(m_activity);
		}
	}

	public static void onDestroy() {
		if (m_isInitialized) {
			// Stops the tracker so that it no longer calls checkSession after the activity goes
			// away.
			m_accessTokenTracker.stopTracking();
			AppEventsLogger.deactivateApp(m_activity);
		}
	}

	public static void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (m_isInitialized) {
			// The login, game-request and share dialogs get their results only through this
			// forwarding to callbackManager.
			callbackManager.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	// app events
	public static void logEventPurchase(double purchasePrice){
		if (m_isInitialized) {
			AppEventsLogger logger = AppEventsLogger.newLogger(m_activity);
			// BigDecimal.valueOf goes through the double's shortest decimal text, so 4.99 is
			// logged as 4.99 and not as a long binary expansion.
			logger.logPurchase(BigDecimal.valueOf(purchasePrice), Currency.getInstance("USD"));
		}
	}

	public static void logEventTutorialComplete(){
		if (m_isInitialized) {
			AppEventsLogger logger = AppEventsLogger.newLogger(m_activity);
			logger.logEvent("tutorial_complete", null);
		}
	}

	public static void eventCustomEvent(int progress_city, int progress_user, int progress_migth,
										boolean clan_status, int vip_score, boolean vip_active,
										String fraction_side, int fraction_rep){
		if (m_isInitialized) {
			Bundle params = new Bundle();
			// Every parameter is sent as a string: 120 becomes "120", and booleans become "true"
			// or "false".
			params.putString("progress_city", Integer.toString(progress_city));
			params.putString("progress_user", Integer.toString(progress_user));
			params.putString("progress_migth", Integer.toString(progress_migth));
			params.putString("clan_status", Boolean.toString(clan_status));
			params.putString("vip_score", Integer.toString(vip_score));
			params.putString("vip_active", Boolean.toString(vip_active));
			params.putString("fraction_side", fraction_side);
			params.putString("fraction_rep", Integer.toString(fraction_rep));

			AppEventsLogger logger = AppEventsLogger.newLogger(m_activity);
			logger.logEvent("custom_event", params);
		}
	}

	//
	// NATIVE METHODS
	//
	private static native void nativeOnFacebookLogin(String id, String token);

	/**
	 * Called from setCurrentAccessTokenValid when a session is cleared or found invalid.
	 */
	private static native void nativeOnFacebookLogout();

	/**
	 * SocialHelper calls this once per friend, and then calls nativeFacebookFriendsEnd once with
	 * the last total count it read.
	 */
	public static native void nativeGotFacebookFriend(String fbID,
			String fbName, String fbUrl);

	public static native void nativeFacebookFriendsEnd(int friendsCount);

	public static native void nativeGotFacebookProfileInfo(String requestId,
			String fbName, String fbUrl);
	
	/**
	 * Called once per matching incoming request, then nativePushGameRequestsEnd once after paging
	 * ends. The recipient callbacks report the outcome of the invite and gift dialogs.
	 */
	public static native void nativePushGameRequests(String requestId, String data);
	public static native void nativePushGameRequestsEnd();
	public static native void nativeResponseRecipientsOfGameRequest(String[] ids);
	public static native void nativeResponseRecipientsOfGameRequestCancelled();
	public static native void nativeResponseRecipientsOfGameRequestError(String errorMessage);
	
	/**
	 * The share callbacks are fired by SocialHelper's share dialog.
	 */
	public static native void nativeResponseSharePostId(String postId);
	public static native void nativeResponseShareCancelled();
	public static native void nativeResponseShareError(String errorMessage);
	/**
	 * Called from the validation callback whenever the /me response has a non-null gender.
	 */
	public static native void nativeSetGender(String gender);
}
