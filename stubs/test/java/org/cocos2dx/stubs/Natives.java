/*
 * Tests wait on asynchronous work by polling: until idles the main looper every 20 ms, and await
 * adds a prefix match over the recorded calls. The synchronized list lets background threads
 * record while the test thread reads.
 */
package org.cocos2dx.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.cocos2dx.facebook.FacebookAdapter;
import org.cocos2dx.firebase.FirebaseMessagingService;
import org.cocos2dx.lib.AppsFlyerAdapter;
import org.cocos2dx.lib.iab.Iab;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the game's native side: Robolectric shadows of every native method of the project
 * (named in robolectric.properties), recording each call as "name(arg, arg)" in order.
 */
public class Natives {
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    static void record(String name, Object... args) {
        // record("f", 1, "x") becomes "f(1, x)". Brackets inside an argument, such as a String[]
        // of ids, also turn into parentheses.
        String call = name + Arrays.deepToString(args).replace('[', '(').replace(']', ')');
        System.out.println("native: " + call);
        calls.add(call);
    }

    /** Calls recorded so far whose text starts with prefix. */
    public static List<String> named(String prefix) {
        List<String> found = new ArrayList<String>();
        synchronized (calls) {
            for (String call : calls)
                if (call.startsWith(prefix))
                    found.add(call);
        }
        return found;
    }

    /** Runs the main looper until condition holds; false after 10 s. */
    public static boolean until(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return true;
        }
        return false;
    }

    /** Runs the main looper until a call starting with prefix is recorded; fails after 10 s. */
    public static String await(String prefix) throws InterruptedException {
        if (!until(() -> !named(prefix).isEmpty()))
            throw new AssertionError("no native call " + prefix + " in " + calls);
        List<String> found = named(prefix);
        // Returns the newest match, so after two verifications await("startVerifyPurchase") gives
        // the second.
        return found.get(found.size() - 1);
    }

    @Implements(FacebookAdapter.class)
    public static class Facebook {
        @Implementation protected static void nativeOnFacebookLogin(String id, String token) { record("nativeOnFacebookLogin", id, token); }
        @Implementation protected static void nativeOnFacebookLogout() { record("nativeOnFacebookLogout"); }
        @Implementation protected static void nativeGotFacebookFriend(String id, String name, String url) { record("nativeGotFacebookFriend", id, name, url); }
        @Implementation protected static void nativeFacebookFriendsEnd(int count) { record("nativeFacebookFriendsEnd", count); }
        @Implementation protected static void nativeGotFacebookProfileInfo(String id, String name, String url) { record("nativeGotFacebookProfileInfo", id, name, url); }
        @Implementation protected static void nativePushGameRequests(String id, String data) { record("nativePushGameRequests", id, data); }
        @Implementation protected static void nativePushGameRequestsEnd() { record("nativePushGameRequestsEnd"); }
        @Implementation protected static void nativeResponseRecipientsOfGameRequest(String[] ids) { record("nativeResponseRecipientsOfGameRequest", (Object) ids); }
        @Implementation protected static void nativeResponseRecipientsOfGameRequestCancelled() { record("nativeResponseRecipientsOfGameRequestCancelled"); }
        @Implementation protected static void nativeResponseRecipientsOfGameRequestError(String message) { record("nativeResponseRecipientsOfGameRequestError", message); }
        @Implementation protected static void nativeResponseSharePostId(String postId) { record("nativeResponseSharePostId", postId); }
        @Implementation protected static void nativeResponseShareCancelled() { record("nativeResponseShareCancelled"); }
        @Implementation protected static void nativeResponseShareError(String message) { record("nativeResponseShareError", message); }
        @Implementation protected static void nativeSetGender(String gender) { record("nativeSetGender", gender); }
    }

    @Implements(AppsFlyerAdapter.class)
    public static class AppsFlyer {
        @Implementation protected static void appsFlyerSetSessionParams(String params) { record("appsFlyerSetSessionParams", params); }
    }

    @Implements(Iab.class)
    public static class Billing {
        @Implementation protected static void finishInitialize(boolean result) { record("finishInitialize", result); }
        @Implementation protected static void startVerifyPurchase(String id, String type, String packageName, String token, boolean old) { record("startVerifyPurchase", id, type, packageName, token, old); }
        @Implementation protected static void finishPurchase(String productId, int error) { record("finishPurchase", productId, error); }
        @Implementation protected static void setProductDetails(String productId, long micros, String currency, String price) { record("setProductDetails", productId, micros, currency, price); }
    }

    @Implements(FirebaseMessagingService.class)
    public static class Firebase {
        @Implementation protected static void onTokenRefresh() { record("onTokenRefresh"); }
        @Implementation protected static void sendAnalytics(String analytics) { record("sendAnalytics", analytics); }
    }
}
