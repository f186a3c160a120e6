/*
 * Main game activity that hands each lifecycle event to the device, attribution, Facebook, billing
 * and push adapters. Adapters start after super.onCreate, while on pause and destroy they run
 * before super, so they stop while the activity is still live. Activity results go to the billing
 * helper first, and to Facebook only when no helper exists or the helper declines them. super
 * still receives every result.
 */
package org.cocos2dx.cpp;

import android.content.Intent;
import android.os.Bundle;

import org.cocos2dx.Params;
import org.cocos2dx.facebook.FacebookAdapter;
import org.cocos2dx.firebase.FirebaseMessagingService;
import org.cocos2dx.lib.AppsFlyerAdapter;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.DeviceHelper;
import org.cocos2dx.lib.iab.Iab;

public class AppActivity extends Cocos2dxActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DeviceHelper.init(this);
        AppsFlyerAdapter.init(this, Params.appsflyer_key);
        FacebookAdapter.init(this);
        Iab.onCreate(this);
        FirebaseMessagingService.onInit(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        FacebookAdapter.onResume();
        FirebaseMessagingService.onResume(this);
    }

    @Override
    protected void onPause() {
        FacebookAdapter.onPause();
        FirebaseMessagingService.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        FacebookAdapter.onDestroy();
        Iab.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Purchase results go to the billing helper first; the rest are Facebook's.
        if (Iab.getHelper() == null || !Iab.getHelper().handleActivityResult(requestCode, resultCode, data))
            FacebookAdapter.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The push adapter sees every new intent, including one from a tapped notification.
        FirebaseMessagingService.onNewIntent(intent);
    }
}
