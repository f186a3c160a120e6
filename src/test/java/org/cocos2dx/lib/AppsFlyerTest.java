/*
 * Drives AppsFlyerAdapter through a Robolectric AppActivity. The static startTracking helpers,
 * which AppsFlyerFailureTest also uses, set the device make and model and start the activity. They
 * set customer ids from another thread, then pause and resume the activity. They return once the
 * native appsFlyerSetSessionParams call is recorded. The test checks that conversion data fills
 * the session params and that only valid events tracked after start reach the network.
 */
package org.cocos2dx.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.appsflyer.AFExecutor;

import java.util.concurrent.ThreadPoolExecutor;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.stubs.Natives;
import org.cocos2dx.stubs.Network;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class AppsFlyerTest {
    /** Starts the app on a device of that make, then tracking; returns the session params. */
    static String startTracking(String manufacturer, String model) throws Exception {
        ShadowBuild.setManufacturer(manufacturer);
        ShadowBuild.setModel(model);
        return startTracking(Robolectric.buildActivity(AppActivity.class).setup());
    }

    /** Starts tracking from the game's thread with customer id u1, then u2; returns the session params. */
    public static String startTracking(ActivityController<AppActivity> app) throws Exception {
        // The ids are set off the main thread. Joining before idling the main looper lets anything
        // the adapter posted from that thread run first.
        Thread game = new Thread(() -> { AppsFlyerAdapter.setCustomerUserId("u1"); AppsFlyerAdapter.setCustomerUserId("u2"); });
        game.start();
        game.join();
        shadowOf(Looper.getMainLooper()).idle();
        // AppsFlyer sends the launch once the app returns after its threads found it in background (paused 500 ms).
        app.pause();
        ThreadPoolExecutor threads = (ThreadPoolExecutor) AFExecutor.getInstance().getThreadPoolExecutor();
        // Sleeps first, then polls every 100 ms until AppsFlyer's executor has nothing running or
        // queued. Resume then follows the background work that pause started.
        do
            Thread.sleep(100);
        while (threads.getActiveCount() + threads.getQueue().size() > 0);
        app.resume();
        return Natives.await("appsFlyerSetSessionParams");
    }

    @Test
    public void conversionAndEvents() throws Exception {
        Network.install();
        Network.conversion.put("advertising_id", "aaid-1").put("af_siteid", "site7").put("pid", "media").put("c", "spring");
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        AppsFlyerAdapter.trackEvent("early", "{}");
        // The model "Maker X1" already starts with the manufacturer, so it is expected unchanged,
        // while X1 in AppsFlyerFailureTest becomes Maker_X1. The Wi-Fi set above makes the fifth
        // field true.
        assertEquals("appsFlyerSetSessionParams(aaid-1,site7,media,spring,true,Android,Maker X1,35,en,1.0)", startTracking("Maker", "Maker X1"));
        AppsFlyerAdapter.trackEvent("broken", "{oops");
        AppsFlyerAdapter.trackEvent("level_up", "{\"level\":3}");
        assertTrue(Natives.until(() -> Network.requests.toString().contains("level_up")));
        String sent = Network.requests.toString();
        // The number 3 is expected back as the string "3", inside an eventValue that is itself a
        // JSON string.
        assertTrue(sent.contains("\"eventValue\":\"{\\\"level\\\":\\\"3\\\"}\""));
        // "early" was tracked before start and "broken" is not valid JSON, so neither may appear
        // in any request.
        assertFalse(sent.contains("early") || sent.contains("broken"));
    }
}
