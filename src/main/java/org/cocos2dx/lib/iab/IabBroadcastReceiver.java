/*
 * Wraps a single listener as a BroadcastReceiver: every broadcast received, whatever its intent,
 * calls receivedBroadcast, so a null listener makes onReceive throw.
 */
package org.cocos2dx.lib.iab;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Passes Play's purchases-updated broadcast on to its listener.
public class IabBroadcastReceiver extends BroadcastReceiver {
    private final IabBroadcastListener mListener;

    public interface IabBroadcastListener {
        void receivedBroadcast();
    }

    public IabBroadcastReceiver(IabBroadcastListener listener) {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        mListener.receivedBroadcast();
    }
}
