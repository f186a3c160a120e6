/*
 * Drives the Facebook adapter through AppActivity against a scripted graph of four users who are
 * all friends, checking the native calls it makes. Each test calls start, which saves a cached
 * token, sets up the activity, initializes the adapter and waits for the login or logout call. The
 * activity is destroyed after every test, and screens are answered through FacebookScreens in
 * place of a user.
 */
package org.cocos2dx.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.facebook.CachedToken;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.FacebookScreens;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.Params;
import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.stubs.Natives;
import org.cocos2dx.stubs.Network;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
    /**
     * Set by start and used by stop, so every test must call start first.
     */
    ActivityController<AppActivity> app;

    @Before
    public void graph() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.INTERNET);
        // No Google Play services here: the SDK's advertising id lookup must not wait for them.
        shadowOf(application).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        Network.install();
        Network.user("1", "Ann", "https://pic/1", "female");
        Network.user("2", "Bob", "https://pic/2", "male");
        Network.user("3", "Cid", "https://pic/3", "male", "user_friends");
        Network.user("4", "Dee", "https://pic/4", "female");
        Network.friends("1", "2", "3", "4");
        // Cleared so that each test's assertions see only its own calls.
        Natives.calls.clear();
    }

    @After
    public void stop() {
        app.pause().stop().destroy();
    }

    /**
     * The returned token is the one saved and is used to build expected login calls. A null user,
     * as in loginAndLogout, is followed by a logout, not a login.
     */
    String start(String cachedUser, String awaited) throws Exception {
        String token = CachedToken.save(cachedUser);
        app = Robolectric.buildActivity(AppActivity.class).setup();
        FacebookAdapter.initialize();
        Natives.await(awaited);
        return token;
    }

    @Test
    public void cachedToken() throws Exception {
        String token = start("1", "nativeOnFacebookLogin");
        // The gender call comes before the login, and together they are the first two calls.
        assertEquals(Arrays.asList("nativeSetGender(female)", "nativeOnFacebookLogin(1, " + token + ")"), Natives.calls.subList(0, 2));
    }

    @Test
    public void cachedTokenWithoutFriendsPermission() throws Exception {
        // User 3 was added with user_friends as an extra argument. Its cached token ends in a
        // logout, though its gender is still sent.
        start("3", "nativeOnFacebookLogout");
        assertEquals("nativeSetGender(male)", Natives.calls.get(0));
        assertEquals(0, Natives.named("nativeOnFacebookLogin").size());
    }

    @Test
    public void loginAndLogout() throws Exception {
        start(null, "nativeOnFacebookLogout");
        FacebookAdapter.login();
        // Cid declined user_friends before; the login asks for it again.
        String token = FacebookScreens.login(app.get(), "3");
        // await returns the recorded call, so the user id and the fresh token are checked too.
        assertEquals("nativeOnFacebookLogin(3, " + token + ")", Natives.await("nativeOnFacebookLogin"));
        // Cleared so the await below needs a new logout, not the one left from start.
        Natives.calls.clear();
        FacebookAdapter.logout();
        Natives.await("nativeOnFacebookLogout");
    }

    @Test
    public void friendsAndProfile() throws Exception {
        start("1", "nativeOnFacebookLogin");
        SocialHelper.requestFriendsList();
        // Three friends, 2, 3 and 4, are reported because user 1 is the one logged in; the end
        // call carries the count.
        assertEquals("nativeFacebookFriendsEnd(3)", Natives.await("nativeFacebookFriendsEnd"));
        assertEquals(Arrays.asList("nativeGotFacebookFriend(2, Bob, https://pic/2)", "nativeGotFacebookFriend(3, Cid, https://pic/3)",
                "nativeGotFacebookFriend(4, Dee, https://pic/4)"), Natives.named("nativeGotFacebookFriend"));
        SocialHelper.requestProfileInfo("4");
        assertEquals("nativeGotFacebookProfileInfo(4, Dee, https://pic/4)", Natives.await("nativeGotFacebookProfileInfo"));
    }

    @Test
    public void gameRequestsAndDelete() throws Exception {
        // Sets up three requests for user 1. r2 belongs to another app and must be left out, and
        // r3 has no data, which arrives as an empty string.
        Network.appRequest("1", "r1", Params.facebook_app_id, "gift:5");
        Network.appRequest("1", "r2", "other app", "x");
        Network.appRequest("1", "r3", Params.facebook_app_id, null);
        start("1", "nativeOnFacebookLogin");
        SocialHelper.requestGameRequests();
        Natives.await("nativePushGameRequestsEnd");
        assertEquals(Arrays.asList("nativePushGameRequests(r1, gift:5)", "nativePushGameRequests(r3, )", "nativePushGameRequestsEnd()"), Natives.named("nativePushGameRequests"));
        SocialHelper.requestDeleteGameRequests("r1");
        // Natives.until is used because the delete is checked among the recorded network requests
        // rather than as a native call.
        assertTrue(Natives.until(() -> Network.requests.toString().contains("DELETE graph.facebook.com/v3.2//r1?")));
        Natives.calls.clear();
        SocialHelper.requestGameRequests();
        Natives.await("nativePushGameRequestsEnd");
        // After r1 is deleted, only r3 is pushed.
        assertEquals(Arrays.asList("nativePushGameRequests(r3, )", "nativePushGameRequestsEnd()"), Natives.named("nativePushGameRequests"));
    }

    @Test
    public void gameRequestDialogs() throws Exception {
        start("1", "nativeOnFacebookLogin");
        SocialHelper.openDialogInviteFriends("Play", "invite", "Invite");
        // Invites are filtered to non-users and gifts to users. The dialog's to[n] recipients come
        // back as one list, such as (2, 3).
        assertEquals("app_non_users", FacebookScreens.answer(app.get(), null, "request", "q1", "to[0]", "2", "to[1]", "3").getString("filters"));
        Natives.await("nativeResponseRecipientsOfGameRequest((2, 3))");
        SocialHelper.openDialogSendGifts("Gift", "gift:5", "Gifts");
        assertEquals("app_users", FacebookScreens.answer(app.get(), null, "request", "q2", "to[0]", "4").getString("filters"));
        Natives.await("nativeResponseRecipientsOfGameRequest((4))");
        SocialHelper.openDialogSendGifts("Gift", "gift:5", "Gifts");
        // A cancel and an error each reach their own native call, and the error call carries its
        // message.
        FacebookScreens.answer(app.get(), new FacebookOperationCanceledException());
        Natives.await("nativeResponseRecipientsOfGameRequestCancelled");
        SocialHelper.openDialogSendGifts("Gift", "gift:5", "Gifts");
        FacebookScreens.answer(app.get(), new FacebookException("no network"));
        Natives.await("nativeResponseRecipientsOfGameRequestError(no network)");
    }

    @Test
    public void share() throws Exception {
        start("1", "nativeOnFacebookLogin");
        SocialHelper.openDialogShare("https://game/", "https://game/i.png", "Title", "Text");
        FacebookScreens.answer(app.get(), null, "post_id", "1_9");
        Natives.await("nativeResponseSharePostId(1_9)");
        SocialHelper.openDialogShare("https://game/", "https://game/i.png", "Title", "Text");
        // A share answered without a post_id reports null.
        FacebookScreens.answer(app.get(), null);
        Natives.await("nativeResponseSharePostId(null)");
    }

    @Test
    public void appEvents() throws Exception {
        start("1", "nativeOnFacebookLogin");
        FacebookAdapter.logEventPurchase(0.99);
        FacebookAdapter.logEventTutorialComplete();
        // The eight numbers and flags are matched in order to the eight keys read below.
        FacebookAdapter.eventCustomEvent(3, 12, 450, true, 42, false, "north", -5);
        AppEventsLogger.newLogger(app.get()).flush();
        // After the flush, waits until the custom event appears among the recorded events.
        assertTrue(Natives.until(() -> Network.events.toString().contains("\"custom_event\"")));
        Map<String, JSONObject> events = new HashMap<String, JSONObject>();
        for (JSONObject event : Network.events)
            events.put(event.getString("_eventName"), event);
        assertEquals(0.99, events.get("fb_mobile_purchase").getDouble("_valueToSum"), 0);
        assertEquals("USD", events.get("fb_mobile_purchase").get("fb_currency"));
        assertTrue(events.containsKey("tutorial_complete"));
        String values = "";
        // A value counts only if it was logged as a string, so all eight must be strings; 3, 12,
        // 450, true and the rest each add themselves and a space.
        for (String key : "progress_city progress_user progress_migth clan_status vip_score vip_active fraction_side fraction_rep".split(" "))
            values += events.get("custom_event").get(key) instanceof String ? events.get("custom_event").get(key) + " " : "";
        assertEquals("3 12 450 true 42 false north -5 ", values);
    }
}
