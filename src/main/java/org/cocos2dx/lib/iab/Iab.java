/*
 * Connects a native game layer to in-app billing through one static instance. startInitialize
 * builds the helper, runs setup and an inventory query, and sends prices to native code with
 * setProductDetails. It then passes any owned product to native startVerifyPurchase. Native code
 * answers with finishVerifyPurchase, which consumes the purchase and passes the response to
 * finishPurchaseOrInitialize. That method verifies the next owned product one at a time; when none
 * remain, it registers the purchases-updated receiver and calls finishInitialize. Call onCreate
 * before anything that touches the activity, and addProduct before startInitialize so the query
 * covers those ids.
 */
package org.cocos2dx.lib.iab;

import android.app.Activity;
import android.content.IntentFilter;
import android.util.Log;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Locale;

/**
 * The instance is its own broadcast listener, so receiver callbacks reach the same helper,
 * inventory and product list that the static methods use.
 */
public class Iab implements IabBroadcastReceiver.IabBroadcastListener {
    private static final String TAG = Iab.class.getSimpleName();
    /**
     * Created eagerly; every static method reads and writes its fields, so state carries over from
     * one setup to the next within the process.
     */
    private static final Iab instance = new Iab();

    /**
     * Request code handed to launchPurchaseFlow with every purchase.
     */
    private static final int RC_REQUEST = 10001;

    private Activity mActivity;
    private String mUid;
    private IabHelper mHelper;
    private IabBroadcastReceiver mBroadcastReceiver;
    /**
     * Null until the first inventory query finishes; finishPurchaseOrInitialize and startPurchase
     * both check for that.
     */
    private Inventory mInventory;
    /**
     * Holds full ids with the prefix from addProduct; a duplicate id is stored twice.
     */
    private ArrayList<String> mProducts = new ArrayList<String>();
    /**
     * Set just before every finishInitialize call, so later purchase results do not report
     * initialization again.
     */
    private boolean mInitialized = false;

    /**
     * Null before the first startInitialize.
     */
    public static IabHelper getHelper() {
        return instance.mHelper;
    }

    public static void onCreate(Activity activity) {
        instance.mActivity = activity;
    }

    /**
     * The field is cleared after unregistering, so a second call does nothing; startInitialize
     * relies on this to drop an earlier setup's receiver.
     */
    public static void onDestroy() {
        if (instance.mBroadcastReceiver != null) {
            instance.mActivity.unregisterReceiver(instance.mBroadcastReceiver);
            instance.mBroadcastReceiver = null;
        }
    }

    @Override
    public void receivedBroadcast() {
        Log.d(TAG, "Received broadcast notification. Querying inventory.");
        try {
            mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                    // The stored inventory is replaced before the result is checked.
                    mInventory = inv;
                    Log.d(TAG, "Query inventory finished.");
                    if (result.isSuccess()) {
                        for (String pId : mProducts) {
                            Purchase purchase = mInventory.getPurchase(pId);
                            if (purchase != null) {
                                startVerifyPurchase(purchase.getSku(), purchase.getProductType(), purchase.getPackageName(), purchase.getToken(), true);
                            }
                        }
                    }
                }
            });
        } catch (IabHelper.IabAsyncInProgressException e) {
            // The refresh is dropped while another async operation runs; a later broadcast queries
            // again.
            Log.e(TAG, "Error querying inventory. " + e.getMessage());
        }
    }

    /**
     * Always reports the result through finishPurchase first. For responses 0 or 8 with an
     * inventory, it erases the product locally and starts verifying the next owned one, returning
     * so only one verification runs at a time. Example: A and B owned at startup; A is consumed
     * with 0 and erased, so B starts; after B nothing is owned and initialization completes with
     * true.
     */
    public static void finishPurchaseOrInitialize(String id, int response) {
        Log.d(TAG, "finishPurchaseOrInitialize " + id + " " + response);
        finishPurchase(id, response);
        if (instance.mInventory != null && (response == 0 || response == 8)) {
            instance.mInventory.erasePurchase(id);
            for (String pId : instance.mProducts) {
                Purchase purchase = instance.mInventory.getPurchase(pId);
                if (purchase != null) {
                    startVerifyPurchase(purchase.getSku(), purchase.getProductType(), purchase.getPackageName(), purchase.getToken(), true);
                    return;
                }
           }

            // Reached only when no registered product is still owned.
            if (!instance.mInitialized) {
                Log.d(TAG, "Setup successful. Querying inventory.");
                instance.mBroadcastReceiver = new IabBroadcastReceiver(instance);
                instance.mActivity.registerReceiver(instance.mBroadcastReceiver, new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED"));
                instance.mInitialized = true;
                finishInitialize(true);
            }
        } else if (!instance.mInitialized) {
            instance.mInitialized = true;
            finishInitialize(false);
        }
    }

    public static void addProduct(String id) {
        // The prefix is stripped later by cutting at the last dot, e.g. "gold" comes back as
        // "gold", but an id with its own dot would come back shortened.
        instance.mProducts.add("mobi.rjg.imperial.inapp." + id);
    }

    /**
     * Formats a price in the default locale. Rubles become a whole number with the ruble sign,
     * e.g. 99.6 gives 100. Other codes use the locale's currency format. An unrecognized code
     * makes Currency.getInstance throw, and a null code throws on equals; both fall back to the
     * number plus the raw code.
     */
    public static String formatPrice(double price, String currencyCode) {
        String result;
        Locale locale = Locale.getDefault();
        try {
            if (currencyCode.equals("RUB")) {
                NumberFormat priceFormatter = NumberFormat.getInstance(locale);
                priceFormatter.setMinimumFractionDigits(0);
                priceFormatter.setMaximumFractionDigits(0);

                result = priceFormatter.format(price) + " \u20bd"; //ruble mark
            } else {
                NumberFormat priceFormatter = NumberFormat.getCurrencyInstance(locale);
                priceFormatter.setCurrency(Currency.getInstance(currencyCode));
                result = priceFormatter.format(price);
            }
        } catch (Exception e) {
            NumberFormat priceFormatter = NumberFormat.getInstance(locale);
            priceFormatter.setMaximumFractionDigits(2);
            result = priceFormatter.format(price) + " " + currencyCode;
        }
        return result;
    }

    /**
     * The uid is stored for launchPurchaseFlow. If setup fails, finishInitialize is reached from
     * the setup callback; otherwise it comes from the query callback or later through
     * finishPurchaseOrInitialize.
     */
    public static void startInitialize(String uid, boolean debug) {
        Log.d(TAG, "startInitialize " + uid + " " + debug);
        // Reset so that exactly one finishInitialize call follows this setup; the receiver of an
        // earlier setup is dropped.
        instance.mInitialized = false;
        onDestroy();
        instance.mUid = uid;

        String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
        // Replaces any helper from an earlier call.
        instance.mHelper = new IabHelper(instance.mActivity, base64EncodedPublicKey);
        instance.mHelper.enableDebugLogging(debug);
        Log.d(TAG, "Starting setup.");
        instance.mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");
                if (!result.isSuccess()) {
                    Log.e(TAG, "Problem setting up in-app billing: " + result);
                    // A setup failure with response 3 still counts as a successful initialization
                    // and registers the receiver; any other failure completes with false.
                    if (result.getResponse() == 3) {
                        instance.mBroadcastReceiver = new IabBroadcastReceiver(instance);
                        instance.mActivity.registerReceiver(instance.mBroadcastReceiver, new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED"));
                        instance.mInitialized = true;
                        finishInitialize(true);
                    } else {
                        instance.mInitialized = true;
                        finishInitialize(false);
                    }
                    return;
                }
                try {
                    // Asks for details as well as purchases for the registered ids; null is passed
                    // as the second id list.
                    instance.mHelper.queryInventoryAsync(true, instance.mProducts, null, new IabHelper.QueryInventoryFinishedListener() {
                        @Override
                        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                            instance.mInventory = inv;
                            Log.d(TAG, "Query inventory finished. " + result);
                            if (result.isSuccess()) {
                                for (String pId: instance.mProducts) {
                                    SkuDetails skuDetails = instance.mInventory.getSkuDetails(pId);
                                    if (skuDetails != null) {
                                        Log.d(TAG, "Inventory:" + pId);
                                        // Sends only the part after the last dot, and the price in
                                        // micros as reported, e.g. 0.99 as 990000.
                                        setProductDetails(pId.substring(pId.lastIndexOf('.') + 1), skuDetails.getPriceAmountMicros(), skuDetails.getPriceCurrencyCode(), skuDetails.getPrice());
                                    }
                                }
                                // Owned products are verified only after all prices are sent.
                                // Returning leaves initialization open until
                                // finishPurchaseOrInitialize runs out of owned products.
                                for (String pId: instance.mProducts) {
                                    Purchase purchase = instance.mInventory.getPurchase(pId);
                                    if (purchase != null) {
                                        Log.d(TAG, "startVerifyPurchase:" + purchase.getSku() + " " + purchase.getProductType() + " " + purchase.getPackageName() + " ");
                                        startVerifyPurchase(purchase.getSku(), purchase.getProductType(), purchase.getPackageName(), purchase.getToken(), true);
                                        return;
                                    }
                                }
                            }

                            // Also reached when the query fails, so initialization reports true
                            // without any product details.
                            Log.d(TAG, "Setup successful. Querying inventory.");
                            instance.mBroadcastReceiver = new IabBroadcastReceiver(instance);
                            instance.mActivity.registerReceiver(instance.mBroadcastReceiver, new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED"));
                            instance.mInitialized = true;
                            finishInitialize(true);
                        }
                    });
                } catch (IabHelper.IabAsyncInProgressException e) {
                    // The inventory query could not start, so initialization completes with false.
                    e.printStackTrace();
                    instance.mInitialized = true;
                    finishInitialize(false);
                }
            }
        });
    }

    /**
     * Implemented in native code; calling these before the native library is loaded throws
     * UnsatisfiedLinkError.
     */
    static public native void finishInitialize(boolean result);
    static public native void startVerifyPurchase(String id, String type, String packageName, String token, boolean old);
    static public native void finishPurchase(String productId, int error);
    static public native void setProductDetails(String productId, long priceAmountMicros, String priceCurrencyCode, String price);

    public static void startPurchase(final String id) {
        Log.d(TAG, "startPurchase " + id);
        // The flow is posted to the UI thread, so this returns at once, and the outcome reaches
        // native code later through callbacks.
        instance.mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final String productId = "mobi.rjg.imperial.inapp." + id;

                Log.d(TAG, "Launching purchase flow.");

                try {
                    instance.mHelper.launchPurchaseFlow(instance.mActivity, productId, "inapp", null, RC_REQUEST, new IabHelper.OnIabPurchaseFinishedListener() {
                        @Override
                        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

                            boolean error = result.isFailure();
                            if (error && result.getResponse() == 7) { // already purchased
                                // The owned purchase from the last inventory takes the place of
                                // the missing one; with no inventory or no record, the result
                                // stays an error.
                                if (instance.mInventory != null) {
                                    purchase = instance.mInventory.getPurchase(productId);
                                } else {
                                    purchase = null;
                                }
                                if (purchase != null) {
                                    error = false;
                                }
                            }
                            if (error) {
                                Log.e(TAG, "ID:" + productId + " Error purchasing: " + result.getMessage());
                                finishPurchaseOrInitialize(productId, result.getResponse());
                                return;
                            }

                            Log.d(TAG, "Purchase successful.");
                            // false marks this as a new purchase rather than one found in the
                            // inventory.
                            startVerifyPurchase(purchase.getSku(), purchase.getProductType(), purchase.getPackageName(), purchase.getToken(), false);

                        }
                    }, instance.mUid);
                } catch (Exception e) {
                    Log.e(TAG, "ID:" + productId + " Error launching purchase flow. Another async operation in progress. " + e);
                    // Every launch exception, not only an async conflict, is reported as response
                    // 3, which finishPurchaseOrInitialize treats as a failure.
                    finishPurchaseOrInitialize(productId, 3);
                }
            }
        });
    }

    /**
     * Native code calls this after verification. A verified purchase is consumed synchronously on
     * the calling thread, and its raw response decides whether the product is erased.
     */
    public static void finishVerifyPurchase(final String productId, boolean verified, String packageName, String token) {
        Log.d(TAG, "finishVerifyPurchase " + productId + " " + verified);
        if (verified) {
            Log.d(TAG, "Consuming it.");
            try {
                Log.d(TAG, "consumePurchase getPackageName:" + packageName);
                int response = instance.mHelper.getService().consumePurchase(3, packageName, token);
                Log.d(TAG, "Consumption finished. Purchase: " + productId + ", result: " + response);
                finishPurchaseOrInitialize(productId, response);
                Log.d(TAG, "End consumption flow.");
            } catch (Exception e) {
                Log.e(TAG, "ID:" + productId + " Error consuming. " + e);
                // -1 never matches 0 or 8, so the product stays in the local inventory and a
                // pending initialization fails.
                finishPurchaseOrInitialize(productId, -1);
            }
        }
        else
        {
            finishPurchaseOrInitialize(productId, -1);
        }
    }
}
