/*
 * Talks to Play's billing service through its AIDL interface in three steps. startSetup binds and
 * checks support, queryInventoryAsync collects owned purchases and product details, and
 * launchPurchaseFlow opens the buy screen, whose answer handleActivityResult turns into a
 * Purchase. Setup and query calls run on a fresh thread, and their listeners are called on the
 * main thread through mHandler. mAsyncInProgress allows one query or purchase at a time, and a
 * second one throws until the first reports. Response codes follow IabResult, with 3 when no
 * service is bound and 6 when a call throws.
 */
package org.cocos2dx.lib.iab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

// Play's in-app billing service, API version 3, for in-app products. The game verifies purchases
// itself, so the key is kept but no signature is checked here.
public class IabHelper {
    private static final String TAG = IabHelper.class.getSimpleName();
    private static final String INAPP = "inapp";
    private static final String RESPONSE_CODE = "RESPONSE_CODE";

    private final Context mContext;
    private final String mSignatureBase64;
    /**
     * Every Work.done callback is posted here, so listeners run on the UI thread whatever thread
     * started the call.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog = false;
    /**
     * Set by flagStart and cleared just before a query or purchase listener is called; setup never
     * touches it.
     */
    private boolean mAsyncInProgress = false;
    /**
     * Null until the service connects and null again after it disconnects; async reports 3 instead
     * of calling it while it is null.
     */
    private IInAppBillingService mService;
    /**
     * These three fields describe the one pending purchase and are kept from launchPurchaseFlow
     * until handleActivityResult takes them. A non-null mPurchaseListener marks a purchase as
     * pending.
     */
    private int mRequestCode;
    private String mPurchaseItemType;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        final Work check = new Work() {
            @Override
            int call() throws Exception {
                // Asks whether API version 3 in-app billing is supported; a 0 reply reaches the
                // listener as success.
                return mService.isBillingSupported(3, mContext.getPackageName(), INAPP);
            }

            @Override
            void done(IabResult result) {
                listener.onIabSetupFinished(result);
            }
        };
        // Binds only to the billing service inside the Play Store package.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        boolean bound = mContext.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                logDebug("Billing service connected.");
                mService = IInAppBillingService.Stub.asInterface(service);
                async(check);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }
        }, Context.BIND_AUTO_CREATE);
        // When binding fails, no connection ever arrives, so the check runs at once without a
        // service and the listener gets response 3.
        if (!bound) {
            async(check);
        }
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        queryInventoryAsync(false, null, null, listener);
    }

    // Owned purchases, plus details of itemSkus when querySkuDetails. Subscriptions are not sold,
    // so subsSkus are not asked for.
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> itemSkus, List<String> subsSkus,
                                    final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        // Throws before anything starts if another query or purchase is pending; done clears the
        // flag again.
        flagStart("queryInventory");
        final Inventory inv = new Inventory();
        async(new Work() {
            @Override
            int call() throws Exception {
                String token = null;
                // Pages through owned purchases: each reply may carry a continuation token for the
                // next page, and a null or empty token ends the loop. Any non-zero code stops the
                // whole query and is reported as is.
                do {
                    Bundle owned = mService.getPurchases(3, mContext.getPackageName(), INAPP, token);
                    if (owned.getInt(RESPONSE_CODE) != 0) {
                        return owned.getInt(RESPONSE_CODE);
                    }
                    for (String json : owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST")) {
                        inv.addPurchase(new Purchase(INAPP, json));
                    }
                    token = owned.getString("INAPP_CONTINUATION_TOKEN");
                } while (token != null && !token.isEmpty());
                // Play answers at most 20 SKUs a call.
                for (int i = 0; querySkuDetails && itemSkus != null && i < itemSkus.size(); i += 20) {
                    // Details are requested in batches of 20. For 45 SKUs, i takes 0, 20 and 40,
                    // giving sublists 0-19, 20-39 and 40-44. The loop runs only when details are
                    // wanted and itemSkus is non-null.
                    Bundle query = new Bundle();
                    query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(itemSkus.subList(i, Math.min(i + 20, itemSkus.size()))));
                    Bundle details = mService.getSkuDetails(3, mContext.getPackageName(), INAPP, query);
                    if (details.getInt(RESPONSE_CODE) != 0) {
                        return details.getInt(RESPONSE_CODE);
                    }
                    for (String json : details.getStringArrayList("DETAILS_LIST")) {
                        inv.addSkuDetails(new SkuDetails(json));
                    }
                }
                return 0;
            }

            @Override
            void done(IabResult result) {
                mAsyncInProgress = false;
                // The inventory is handed over only on success. After any failure the listener
                // gets null, even if some pages were already read.
                listener.onQueryInventoryFinished(result, result.isSuccess() ? inv : null);
            }
        });
    }

    // Starts Play's purchase screen; its answer comes through handleActivityResult. oldSkus
    // (subscription upgrades) are not used.
    public void launchPurchaseFlow(Activity act, String sku, String itemType, List<String> oldSkus, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
        flagStart("launchPurchaseFlow");
        logDebug("Buying " + sku);
        int response;
        try {
            // This call runs on the caller's thread, not through async. A null mService throws
            // here and becomes response 3 below.
            Bundle buy = mService.getBuyIntent(3, mContext.getPackageName(), sku, itemType, extraData);
            response = buy.getInt(RESPONSE_CODE);
            if (response == 0) {
                PendingIntent screen = buy.getParcelable("BUY_INTENT");
                act.startIntentSenderForResult(screen.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                // These are kept only after the screen has started, and the flag stays set until
                // handleActivityResult sees this requestCode.
                mRequestCode = requestCode;
                mPurchaseItemType = itemType;
                mPurchaseListener = listener;
                return;
            }
        } catch (Exception e) {
            Log.e(TAG, "Purchase flow failed. " + e);
            response = mService == null ? 3 : 6;
        }
        // On failure the flag is cleared and the listener is called at once, on the caller's
        // thread, with no purchase.
        mAsyncInProgress = false;
        listener.onIabPurchaseFinished(new IabResult(response), null);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning false lets the caller route the result elsewhere, either because no purchase
        // is pending or because the code belongs to another request.
        if (mPurchaseListener == null || requestCode != mRequestCode) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        mAsyncInProgress = false;
        // A missing intent or extra counts as 0. For example, RESULT_CANCELED with no code becomes
        // 1, User canceled. RESULT_OK with null data stays 0, then reading the data throws and
        // gives 6.
        int response = data == null ? 0 : data.getIntExtra(RESPONSE_CODE, 0);
        if (resultCode != Activity.RESULT_OK && response == 0) {
            response = 1; // user canceled
        }
        Purchase purchase = null;
        if (response == 0) {
            try {
                // Purchase throws JSONException when productId or purchaseToken is missing, so bad
                // or absent data ends as response 6 with a null purchase.
                purchase = new Purchase(mPurchaseItemType, data.getStringExtra("INAPP_PURCHASE_DATA"));
            } catch (Exception e) {
                Log.e(TAG, "No purchase data in the result. " + e);
                response = 6;
            }
        }
        logDebug("Purchase result " + response);
        listener.onIabPurchaseFinished(new IabResult(response), purchase);
        return true;
    }

    public IInAppBillingService getService() {
        return mService;
    }

    private void flagStart(String operation) throws IabAsyncInProgressException {
        if (mAsyncInProgress) {
            throw new IabAsyncInProgressException("Can't start " + operation + ": another operation is in progress.");
        }
        mAsyncInProgress = true;
    }

    private void logDebug(String msg) {
        if (mDebugLog) {
            Log.d(TAG, msg);
        }
    }

    // Calls the service off the UI thread and reports on it; no service gives response 3.
    private void async(final Work work) {
        // Each call gets its own thread, and call() runs there. An exception from it is logged and
        // turned into 6, Error, so done always runs exactly once.
        new Thread(new Runnable() {
            @Override
            public void run() {
                int response;
                try {
                    response = mService == null ? 3 : work.call();
                } catch (Exception e) {
                    Log.e(TAG, "Billing call failed. " + e);
                    response = 6;
                }
                final IabResult result = new IabResult(response);
                logDebug("Billing call finished: " + result);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        work.done(result);
                    }
                });
            }
        }).start();
    }

    /**
     * Pairs a service call with its main-thread follow-up; call returns the response code that
     * IabResult wraps.
     */
    private abstract static class Work {
        abstract int call() throws Exception;

        abstract void done(IabResult result);
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }
}
