/*
 * Records itself in Cocos2dxHelper and sets nativeLibraryLoaded, but loads nothing.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the cocos2d-x engine's activity: it runs no engine and renders nothing. Its
 * onCreate is where the engine would load the game's native library.
 */
public class Cocos2dxActivity extends Activity {
    public static boolean nativeLibraryLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Cocos2dxHelper.sActivity = this;
        nativeLibraryLoaded = true;
    }
}
