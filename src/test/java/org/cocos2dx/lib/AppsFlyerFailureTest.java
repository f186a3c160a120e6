/*
 * Runs tracking while AppsFlyer's conversion data request is answered 500. It checks that the
 * session params carry no attribution values and a false flag, and that customer id u1 is sent
 * exactly once.
 */
package org.cocos2dx.lib;

import static org.junit.Assert.assertEquals;

import org.cocos2dx.stubs.Network;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppsFlyerFailureTest {
    @Test
    public void customerIdOnceAndConversionFailure() throws Exception {
        Network.install();
        Network.conversionStatus = 500;
        assertEquals("appsFlyerSetSessionParams(,,,,false,Android,Maker_X1,35,en,1.0)", AppsFlyerTest.startTracking("Maker", "X1"));
        assertEquals(1, Network.requests.stream().filter(r -> r.host().equals("t.appsflyer.com") && r.body().contains("\"appUserId\":\"u1\"")).count());
    }
}
