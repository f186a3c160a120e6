/*
 * Launches AppActivity with an analytics extra and checks that start-up records the package name
 * and passes the extra to the native side exactly once.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import java.util.Arrays;

import org.cocos2dx.lib.DeviceHelper;
import org.cocos2dx.stubs.Natives;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    @Test
    public void startJoinsTheBridges() {
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), AppActivity.class).putExtra("analytics", "push_42");
        Robolectric.buildActivity(AppActivity.class, launch).setup();

        assertEquals("mobi.rjg.imperial", DeviceHelper.getPackageName());
        // The whole list is compared, so a second sendAnalytics call would fail the test.
        assertEquals(Arrays.asList("sendAnalytics(push_42)"), Natives.named("sendAnalytics"));
    }
}
