/*
 * Sets up a network with two befriended users and a cached login for user 1, and runs AppActivity
 * through setup. It then drives Facebook login and friends, a billing setup with one product, and
 * attribution tracking, waiting on each native call before the next step.
 */
package org.cocos2dx.cpp;

import com.facebook.CachedToken;

import org.cocos2dx.facebook.FacebookAdapter;
import org.cocos2dx.facebook.SocialHelper;
import org.cocos2dx.lib.AppsFlyerTest;
import org.cocos2dx.lib.DeviceHelper;
import org.cocos2dx.lib.iab.Iab;
import org.cocos2dx.stubs.Natives;
import org.cocos2dx.stubs.Network;
import org.cocos2dx.stubs.PlayBilling;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's start (README): Robolectric launches AppActivity through its lifecycle with the
 * stand-ins, then this plays the game's part for a few calls; each native call is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {
    @Test
    public void run() throws Exception {
        Network.install();
        Network.user("1", "Ann", "https://pic/1", "female");
        Network.user("2", "Bob", "https://pic/2", "male");
        Network.friends("1", "2");
        CachedToken.save("1");
        Network.conversion.put("advertising_id", "aaid-1").put("af_siteid", "site7").put("pid", "media").put("c", "spring");

        ActivityController<AppActivity> app = Robolectric.buildActivity(AppActivity.class).setup();
        System.out.println("started " + app.get().getLocalClassName() + " of " + DeviceHelper.getPackageName());

        FacebookAdapter.initialize();
        Natives.await("nativeOnFacebookLogin");
        SocialHelper.requestFriendsList();
        Natives.await("nativeFacebookFriendsEnd");

        // Each Natives.await holds the next step until its call is recorded, so billing starts
        // only after the friends list ends.
        PlayBilling.bind().sell("mobi.rjg.imperial.inapp.gold", 149000000, "RUB", "149 \u20bd");
        Iab.addProduct("gold");
        Iab.startInitialize("player-1", true);
        Natives.await("finishInitialize");

        AppsFlyerTest.startTracking(app);
        // Runs the activity through pause, stop and destroy so the adapters' teardown also
        // executes.
        app.pause().stop().destroy();
    }
}
