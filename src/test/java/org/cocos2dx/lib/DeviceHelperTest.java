package org.cocos2dx.lib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class DeviceHelperTest {
    @Test
    public void deviceInfo() {
        Activity app = Robolectric.buildActivity(AppActivity.class).setup().get();
        assertEquals("US", DeviceHelper.getCountry());
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimCountryIso("de");
        assertEquals("de", DeviceHelper.getCountry());
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d");
        assertEquals("mobi.rjg.imperial.9774d56d", DeviceHelper.getUnicalId());
        ShadowBuild.setModel("X1");
        assertEquals("X1", DeviceHelper.getModel());
        assertEquals("mobi.rjg.imperial", DeviceHelper.getPackageName());
    }

    @Test
    public void analyticsParams() {
        Activity app = Robolectric.buildActivity(AppActivity.class).setup().get();
        ShadowBuild.setManufacturer("Maker");
        ShadowBuild.setModel("X1");
        assertEquals(",,,,false,Android,Maker_X1,35,en,1.0", DeviceHelper.getAnalyticsParams());
        ShadowBuild.setModel("Maker X1");
        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(",,,,true,Android,Maker X1,35,en,1.0", DeviceHelper.getAnalyticsParams());
    }
}
