package org.cocos2dx.lib.iab;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
// TEMPORARY compile-only skeleton
public class IabBroadcastReceiver extends BroadcastReceiver {
    public interface IabBroadcastListener { void receivedBroadcast(); }
    public IabBroadcastReceiver(IabBroadcastListener listener) {}
    @Override public void onReceive(Context context, Intent intent) {}
}
