/*
 * Checks the push service through AppActivity: notifications and their opening intents, token
 * delivery to native code and attribution, and topic subscriptions. push builds a data message
 * with a fixed title and category and hands it to a freshly set-up service.
 */
package org.cocos2dx.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;

import com.appsflyer.AppsFlyerProperties;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import mobi.rjg.imperial.R;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.stubs.Natives;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class FirebaseTest {
    void push(String body, String analytics) {
        Map<String, String> data = new HashMap<String, String>();
        data.put("title", "Gold");
        data.put("body", body);
        data.put("category", "bonus");
        data.put("analytics", analytics);
        Robolectric.setupService(FirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));
    }

    @Test
    public void pushWhilePausedOpensTheGame() {
        ActivityController<AppActivity> game = Robolectric.buildActivity(AppActivity.class).setup();
        AppActivity app = game.get();
        ShadowNotificationManager nm = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        push("shown?", "push_6");
        // While the game is resumed, a push shows no notification, and its analytics value is
        // never reported.
        assertEquals(0, nm.getAllNotifications().size());
        game.pause();
        push("Collect", "push_7");
        push("Spin", "push_8");
        // Once the game is paused, every push shows a notification. Each is found by its body as
        // tag with id 0, and each opening intent carries its own analytics value.
        assertEquals(2, nm.getAllNotifications().size());
        assertEquals("push_8", shadowOf(nm.getNotification("Spin", 0).contentIntent).getSavedIntent().getStringExtra("analytics"));
        Notification n = nm.getNotification("Collect", 0);
        assertEquals("Gold", shadowOf(n).getContentTitle());
        assertEquals("Collect", shadowOf(n).getContentText());
        assertEquals("bonus", n.getGroup());
        assertEquals(R.drawable.notification_icon, n.icon);
        // Also checks that receiving a push vibrates for 400 ms.
        assertEquals(400, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(AppActivity.class.getName(), open.getComponent().getClassName());
        // Opening the game through a notification's intent and resuming clears every notification.
        game.newIntent(open).resume();
        assertEquals(0, nm.getAllNotifications().size());
        game.newIntent(new Intent(app, AppActivity.class));
        // Only push_7, from the notification actually opened, is reported. push_6 arrived while
        // resumed, push_8 was never opened, and the plain intent has no analytics extra.
        assertEquals(Arrays.asList("sendAnalytics(push_7)"), Natives.named("sendAnalytics"));
    }

    @Test
    public void tokenRefreshReachesNativeOnceLoaded() {
        // With the native library marked unloaded, the token is empty and a refresh makes no
        // native call.
        Cocos2dxActivity.nativeLibraryLoaded = false;
        assertEquals("", FirebaseMessagingService.getToken());
        FirebaseInstanceId.getInstance().issueToken();
        Robolectric.setupService(FirebaseInstanceIdService.class).onTokenRefresh();
        assertEquals(0, Natives.named("onTokenRefresh").size());
        // Once an AppActivity is set up, the next refresh reaches native code exactly once,
        // becomes the stored token, and is passed to AppsFlyer as its uninstall token.
        Robolectric.buildActivity(AppActivity.class).setup();
        String token = FirebaseInstanceId.getInstance().issueToken();
        Robolectric.setupService(FirebaseInstanceIdService.class).onTokenRefresh();
        assertEquals(1, Natives.named("onTokenRefresh").size());
        assertEquals(token, FirebaseMessagingService.getToken());
        assertTrue(AppsFlyerProperties.getInstance().getString("afUninstallToken").contains(token));
    }

    @Test
    public void topics() {
        // Subscribing and then unsubscribing leaves the topic set empty again.
        Robolectric.buildActivity(AppActivity.class).setup();
        FirebaseMessagingService.subscribeToTopic("news");
        assertEquals(Collections.singleton("news"), FirebaseMessaging.getInstance().getTopics());
        FirebaseMessagingService.unsubscribeFromTopic("news");
        assertTrue(FirebaseMessaging.getInstance().getTopics().isEmpty());
    }
}
