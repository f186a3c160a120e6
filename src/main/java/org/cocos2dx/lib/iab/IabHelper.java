package org.cocos2dx.lib.iab;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import com.android.vending.billing.IInAppBillingService;
import java.util.List;
// TEMPORARY compile-only skeleton; replaced by the real helper.
public class IabHelper {
    public IabHelper(Context ctx, String key) {}
    public void enableDebugLogging(boolean enable) {}
    public void startSetup(OnIabSetupFinishedListener listener) { listener.onIabSetupFinished(new IabResult(3, "skeleton")); }
    public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {}
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus, QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {}
    public void launchPurchaseFlow(Activity act, String sku, String itemType, List<String> oldSkus, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {}
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) { return false; }
    public IInAppBillingService getService() { return null; }
    public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult result); }
    public interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult result, Inventory inv); }
    public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, Purchase info); }
    public static class IabAsyncInProgressException extends Exception { public IabAsyncInProgressException(String m) { super(m); } }
}
