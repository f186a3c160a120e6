/*
 * getVersion reads sActivity, so Cocos2dxActivity.onCreate must run first.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.pm.PackageManager;

/**
 * Stand-in for the cocos2d-x engine's helper: only the app version the project's code asks for.
 */
public class Cocos2dxHelper {
    static Activity sActivity;

    public static String getVersion() {
        try {
            return sActivity.getPackageManager().getPackageInfo(sActivity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
