/*
 * Runs the game's Facebook social features and reports each result to native code through
 * FacebookAdapter's native methods. The friend list, profile and incoming game-request fetches
 * each start a new thread and use blocking Graph requests. The friend and game-request fetches
 * page forward with an "after" cursor until no next page remains, then signal the end to native
 * code. The invite, gift and share dialogs are built on first use and register on
 * FacebookAdapter.callbackManager, so FacebookAdapter.initialize must run first. Every request
 * uses the token snapshot from FacebookAdapter.getCurrentAccessToken.
 */
package org.cocos2dx.facebook;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;

import org.cocos2dx.Params;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocialHelper {
	private static GameRequestDialog requestDialog;
	/**
	 * Set by FacebookAdapter.initialize through init, and used to construct the dialogs.
	 */
	static Activity m_activity;
	private static ShareDialog shareDialog;
	private static FacebookCallback<GameRequestDialog.Result> requestCallback;
	/**
	 * Each friends page overwrites this with summary.total_count, and nativeFacebookFriendsEnd
	 * receives whatever value was read last.
	 */
	private static int totalFriendsCount = 0;

	public static void init(Activity activity) {
		m_activity = activity;
	}

	public static void onResume() {

	}

	public static void onPause() {

	}

	public static void requestFriendsList() {
		// A separate thread is needed because the fetch uses executeAndWait, which blocks on
		// network I/O and must not run on Android's main thread.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				sendGraphRequestFriendsList();
			}
		});

		thread.start();
	}

	public static void requestProfileInfo(final String profileId) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				sendGraphRequestProfileInfo(profileId);
			}
		});

		thread.start();
	}

	public static void requestGameRequests() {
		
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				sendGraphRequestGameRequests();
			}
		});

		thread.start();
	}

	/**
	 * Deletes one request by id with an asynchronous call and ignores the response, so native code
	 * gets no confirmation either way.
	 */
	public static void requestDeleteGameRequests(String requestId) {
		String endPoint = "/" + requestId;
		AccessToken accessToken = FacebookAdapter.getCurrentAccessToken();
		new GraphRequest(
				accessToken, 
				 endPoint, 
				 null, 
				 HttpMethod.DELETE, 
				 new GraphRequest.Callback() {
		     public void onCompleted(GraphResponse response) { 
		     }
		 }).executeAsync();
	}

	private static void sendGraphRequestFriendsList() {
		
		 // A one-element array lets the anonymous callback write the next cursor, since captured
		 // locals must be final.
		 final String[] cursor = new String[1];
		 cursor[0] = "";
		 do {
			AccessToken accessToken = FacebookAdapter.getCurrentAccessToken();
			Bundle bundle = new Bundle();
			bundle.putString("fields", "id,name,picture.width(100).height(100)");
	
			// An empty cursor means the first page, so no "after" parameter is sent.
			if (!cursor[0].equals(""))
				bundle.putString("after", cursor[0]);
	
			// Reset before each request. If the callback finds no next page or hits a JSON error,
			// the cursor stays empty and the loop ends.
			cursor[0] = "";
			// executeAndWait returns only after the callback has run, so cursor[0] is already
			// updated when the loop condition reads it.
			new GraphRequest(accessToken, "/me/friends", bundle, HttpMethod.GET,
					new GraphRequest.Callback() {
						public void onCompleted(GraphResponse response) {
							try {
								if (response != null) {
									if (response.getJSONObject() != null) {
										JSONObject jsonObject = response
												.getJSONObject();
	
										// If summary or any friend field is missing, the code
										// throws before that page's remaining friends are
										// reported. Paging then stops, and only the end callback
										// follows.
										JSONObject jsonSummary = jsonObject
												.getJSONObject("summary");
										totalFriendsCount = jsonSummary
												.getInt("total_count");
										JSONArray data = jsonObject
												.getJSONArray("data");
										int count = data.length();
	
										for (int i = 0; i < count; i++) {
											JSONObject datachild = data.getJSONObject(i);
											String id = datachild.getString("id");
											String name = datachild.getString("name");
	
											JSONObject picture = datachild
													.getJSONObject("picture");
											JSONObject pictureData = picture
													.getJSONObject("data");
											String pictureUrl = pictureData
													.getString("url");
	
											FacebookAdapter.nativeGotFacebookFriend(id, name,
													pictureUrl);
										}
	
										// The next cursor is taken only when both paging.next and
										// paging.cursors are present. A last page has cursors but
										// no next, so the loop stops.
										if (!jsonObject.isNull("paging")) {
											JSONObject jsonPaging = jsonObject
													.getJSONObject("paging");
											if (!jsonPaging.isNull("next")
													&& !jsonPaging.isNull("cursors")) {
												cursor[0] = jsonPaging
														.getJSONObject("cursors")
														.getString("after");
											}
										}
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}).executeAndWait();
		} while (!cursor[0].equals(""));
		Log.d(FacebookAdapter.TAG, "call nativeFacebookFriendsEnd");
		// Reached after every fetch, even one that failed on its first page. In that case the
		// total sent is the value left from earlier.
		FacebookAdapter.nativeFacebookFriendsEnd(totalFriendsCount);
	}

	private static void sendGraphRequestProfileInfo(String profileId) {
		String endPoint = "/" + profileId;
		AccessToken accessToken = FacebookAdapter.getCurrentAccessToken();
		Bundle bundle = new Bundle();
		bundle.putString("fields", "picture.width(100).height(100),id,name");
		new GraphRequest(accessToken, endPoint, bundle, HttpMethod.GET,
				new GraphRequest.Callback() {
					public void onCompleted(GraphResponse response) {
						try {
							if (response != null) {
								if (response.getJSONObject() != null) {

									JSONObject jsonObject = response
											.getJSONObject();

									// A missing id, name or picture throws, and
									// nativeGotFacebookProfileInfo is then never called for this
									// profile.
									String id = jsonObject.getString("id");
									String name = jsonObject.getString("name");

									JSONObject picture = jsonObject
											.getJSONObject("picture");
									JSONObject pictureData = picture.getJSONObject("data");
									String pictureUrl = pictureData
											.getString("url");
									FacebookAdapter.nativeGotFacebookProfileInfo(id, name, pictureUrl);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}).executeAndWait();
	}
	
	private static void sendGraphRequestGameRequests() {
		String endPoint = "/me/apprequests";
		 final String[] cursor = new String[1];
		 cursor[0] = "";
		 do {
			AccessToken accessToken = FacebookAdapter.getCurrentAccessToken();
			Bundle bundle = new Bundle();
			// application{id} is requested so that each request's owning app can be compared
			// below.
			bundle.putString("fields", "data,id,application{id}");
	
			if (!cursor[0].equals(""))
				bundle.putString("after", cursor[0]);
	
			cursor[0] = "";
			new GraphRequest(accessToken, endPoint, bundle, HttpMethod.GET,
					new GraphRequest.Callback() {
						public void onCompleted(GraphResponse response) {
							try {
								if (response != null) {
									if (response.getJSONObject() != null) {
										JSONObject jsonObject = response
												.getJSONObject();							
	
										JSONArray data = jsonObject
												.getJSONArray("data");
										int count = data.length();
	
										for (int i = 0; i < count; i++) {
											JSONObject datachild = data.getJSONObject(i);
											// Requests from other apps are skipped. A request
											// without an application object throws, which ends
											// both this page and the paging.
											String appId = datachild.getJSONObject("application").getString("id");
											if(appId.equals(Params.facebook_app_id)){	
												// A request whose data is missing or null is
												// forwarded with an empty string.
												String callBack = !datachild.isNull("data") ?  datachild.getString("data") : "";
	
												String id = datachild.getString("id");
												FacebookAdapter.nativePushGameRequests(id, callBack);
											}
										}
	
										if (!jsonObject.isNull("paging")) {
											JSONObject jsonPaging = jsonObject
													.getJSONObject("paging");
											if (!jsonPaging.isNull("next")
													&& !jsonPaging.isNull("cursors")) {
												cursor[0] = jsonPaging
														.getJSONObject("cursors")
														.getString("after");
											}
										}
									}
								}
							} catch (JSONException e) {
								Log.d(FacebookAdapter.TAG, "recieve request JSONException: " + e.getMessage());
								e.printStackTrace();
							}
						}
					}).executeAndWait();
		} while (!cursor[0].equals(""));
		
		Log.d(FacebookAdapter.TAG, "call nativePushGameRequestsEnd");
		FacebookAdapter.nativePushGameRequestsEnd();
	}

	/**
	 * APP_NON_USERS limits the picker to friends who don't use the app, while the gift dialog
	 * below uses APP_USERS.
	 */
	public static void openDialogInviteFriends(String message, String data,
			String title) {

		// The dialog must exist with its callback registered before show, or the recipients would
		// never reach native code.
		createRequestDialog();

		GameRequestContent content = new GameRequestContent.Builder()
				.setMessage(message)
				.setFilters(GameRequestContent.Filters.APP_NON_USERS)
				.setData(data).setTitle(title).build();

		requestDialog.show(content);
	}

	public static void openDialogSendGifts(String message, String data,
			String title) {

		createRequestDialog();

		GameRequestContent content = new GameRequestContent.Builder()
				.setMessage(message)
				.setFilters(GameRequestContent.Filters.APP_USERS)
				.setData(data).setTitle(title).build();

		requestDialog.show(content);
	}

	public static void openDialogShare(String shareUrl, String imageUrl,
			String title, String description) {

		createShareDialog();

		// Both URLs go through Uri.parse, and the result arrives through the callback registered
		// in createShareDialog.
		ShareLinkContent content = new ShareLinkContent.Builder()
				.setContentUrl(Uri.parse(shareUrl))
				.setImageUrl(Uri.parse(imageUrl))
				.setContentTitle(title)
				.setContentDescription(description)
				.build();

		shareDialog.show(content);
	}

	private static void createRequestDialog() {
		// Built once. Later calls reuse the same dialog and callback, so registration happens only
		// on first use.
		if (requestDialog == null) {

			requestDialog = new GameRequestDialog(m_activity);

			requestCallback = new FacebookCallback<GameRequestDialog.Result>() {
				@Override
				public void onCancel() {
					FacebookAdapter.nativeResponseRecipientsOfGameRequestCancelled();
				}

				@Override
				public void onError(FacebookException error) {
					Log.d(FacebookAdapter.TAG,
							"Social: invite error: " + error.getMessage());
					FacebookAdapter.nativeResponseRecipientsOfGameRequestError(error.getMessage());
				}

				@Override
				public void onSuccess(GameRequestDialog.Result result) {

					// The recipient list is copied into a plain array for the native call. Two
					// recipients give an array of length 2.
					String[] ids = new String[result.getRequestRecipients()
							.size()];

					for (int i = 0; i < result.getRequestRecipients().size(); i++)
						ids[i] = result.getRequestRecipients().get(i);

					FacebookAdapter.nativeResponseRecipientsOfGameRequest(ids);
				}
			};

			requestDialog.registerCallback(FacebookAdapter.callbackManager,
					requestCallback);
		}
	}

	private static void createShareDialog() {
		if (shareDialog == null) {
			shareDialog = new ShareDialog(m_activity);
			shareDialog.registerCallback(FacebookAdapter.callbackManager,
					new FacebookCallback<Sharer.Result>() {
						@Override
						public void onSuccess(Sharer.Result result) {
							String postId = result.getPostId();
							// A successful share without a post id sends the literal text "null",
							// so native code always gets a non-null string.
							if (postId == null) {
								postId = "null";
							}

							FacebookAdapter.nativeResponseSharePostId(postId);
						}

						@Override
						public void onCancel() {
							FacebookAdapter.nativeResponseShareCancelled();
						}

						@Override
						public void onError(FacebookException error) {
							Log.d(FacebookAdapter.TAG,
									"Social: share error: " + error.getMessage());
							FacebookAdapter.nativeResponseShareError(error.getMessage());
						}
					});
		}
	}
}
