/*
 * Imitates Play's in-app billing service for Robolectric tests: bind registers it for the billing
 * intent, sell and own fill the catalogue and owned purchases, and getBuyIntent hands out a
 * purchase screen that answer resolves by calling the activity's onActivityResult.
 */
package org.cocos2dx.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;

/**
 * Stand-in for Google Play's in-app billing service (API 3) and its purchase screen: a catalogue and
 * owned purchases filled by the caller; the screen answers unpaid unless the caller pays.
 */
public class PlayBilling extends IInAppBillingService.Stub {
    private final Map<String, Object[]> catalogue = new LinkedHashMap<>();
    private final Map<String, String[]> owned = new LinkedHashMap<>(); // sku: token, data
    private int orders;

    /** A new empty service, bound for Play's billing intent in the current application. */
    public static PlayBilling bind() {
        PlayBilling play = new PlayBilling();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), play);
        return play;
    }

    /** Puts an in-app product in the catalogue. */
    public PlayBilling sell(String sku, long micros, String currency, String price) {
        catalogue.put(sku, new Object[] {micros, currency, price});
        return this;
    }

    /** Makes sku owned by packageName's user, as if bought before. */
    public PlayBilling own(String sku, String token, String packageName) {
        return own(sku, token, packageName, "");
    }

    /** Answers the purchase screen that activity last started: paid makes it owned, else the user cancelled. */
    public void answer(Activity activity, boolean paid) {
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        Intent screen = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
        Intent result = new Intent().putExtra("RESPONSE_CODE", paid ? 0 : 1);
        if (paid) {
            String sku = screen.getStringExtra("sku");
            own(sku, "token-" + orders, screen.getStringExtra("package"), screen.getStringExtra("payload"));
            // The paid result carries no INAPP_DATA_SIGNATURE extra in this stub, unlike Play,
            // which signs the purchase data.
            result.putExtra("INAPP_PURCHASE_DATA", owned.get(sku)[1]);
        }
        shadowOf(activity).callOnActivityResult(request.requestCode, paid ? Activity.RESULT_OK : Activity.RESULT_CANCELED, result);
    }

    private PlayBilling own(String sku, String token, String packageName, String payload) {
        owned.put(sku, new String[] {token, json("orderId", "GPA.1234-" + orders++, "packageName", packageName, "productId", sku,
                "purchaseTime", System.currentTimeMillis(), "purchaseState", 0, "developerPayload", payload, "purchaseToken", token)});
        return this;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Subscriptions ("subs") are reported unsupported here, unlike Play.
        return apiVersion == 3 && type.equals("inapp") ? 0 : 3;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            Object[] p = catalogue.get(sku);
            if (p != null)
                details.add(json("productId", sku, "type", type, "price", p[2], "price_amount_micros", p[0],
                        "price_currency_code", p[1], "title", sku, "description", sku));
        }
        Bundle b = response(0);
        b.putStringArrayList("DETAILS_LIST", details);
        return b;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (owned.containsKey(sku) || !catalogue.containsKey(sku))
            return response(owned.containsKey(sku) ? 7 : 4);
        Intent screen = new Intent("com.android.vending.billing.PURCHASE")
                .putExtra("sku", sku).putExtra("package", packageName).putExtra("payload", developerPayload);
        Bundle b = response(0);
        b.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, screen, PendingIntent.FLAG_UPDATE_CURRENT));
        return b;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<>();
        for (String[] purchase : owned.values())
            data.add(purchase[1]);
        Bundle b = response(0);
        // No INAPP_DATA_SIGNATURE_LIST is returned, and continuationToken and type are ignored
        // here, unlike Play, which returns signatures alongside the data list.
        b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(owned.keySet()));
        b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        return b;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Map.Entry<String, String[]> purchase : owned.entrySet())
            if (purchase.getValue()[0].equals(purchaseToken)) {
                owned.remove(purchase.getKey());
                return 0;
            }
        return 8;
    }

    private static Bundle response(int code) {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", code);
        return b;
    }

    private static String json(Object... pairs) {
        Map<String, Object> o = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2)
            o.put((String) pairs[i], pairs[i + 1]);
        return new JSONObject(o).toString();
    }
}
