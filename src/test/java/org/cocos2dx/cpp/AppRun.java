package org.cocos2dx.cpp;

import org.cocos2dx.lib.DeviceHelper;
import org.cocos2dx.lib.iab.Iab;
import org.cocos2dx.stubs.Natives;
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
        ActivityController<AppActivity> app = Robolectric.buildActivity(AppActivity.class).setup();
        System.out.println("started " + app.get().getLocalClassName() + " of " + DeviceHelper.getPackageName());

        PlayBilling.bind().sell("mobi.rjg.imperial.inapp.gold", 149000000, "RUB", "149 \u20bd");
        Iab.addProduct("gold");
        Iab.startInitialize("player-1", true);
        Natives.await("finishInitialize");

        System.out.println("getAnalyticsParams: " + DeviceHelper.getAnalyticsParams());
        app.pause().stop().destroy();
    }
}
