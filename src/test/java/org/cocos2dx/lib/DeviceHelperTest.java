/*
 * Checks DeviceHelper's static getters against a running AppActivity: the country from the SIM,
 * falling back to US when none is set, and the unique id as package name, dot and ANDROID_ID. It
 * also checks the comma-joined analytics params.
 */
package org.cocos2dx.lib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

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
        // The expected fields are four empty values, false, Android, manufacturer and model joined
        // by an underscore, and then three fixed values.
        assertEquals(",,,,false,Android,robolectric_X1,35,en,1.0", DeviceHelper.getAnalyticsParams());
        // No Wi-Fi hardware: there is no Wi-Fi network info at all.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        // With no Wi-Fi network info at all, the flag is expected to stay false and the call must
        // not fail.
        assertEquals(",,,,false,Android,robolectric_X1,35,en,1.0", DeviceHelper.getAnalyticsParams());
    }
}
