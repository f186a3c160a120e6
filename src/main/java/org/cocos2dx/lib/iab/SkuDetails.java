/*
 * Parses one product's JSON once, in the constructor. Only productId is required, and a
 * JSONException from a missing one reaches queryInventoryAsync's call as response 6.
 */
package org.cocos2dx.lib.iab;

import org.json.JSONException;
import org.json.JSONObject;

// A product's details as Play lists them (JSON).
public class SkuDetails {
    private final String mSku;
    private final String mPrice;
    private final long mPriceAmountMicros;
    private final String mPriceCurrencyCode;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        JSONObject o = new JSONObject(jsonSkuDetails);
        mSku = o.getString("productId");
        // Missing price fields default to an empty string and 0 instead of failing.
        mPrice = o.optString("price");
        mPriceAmountMicros = o.optLong("price_amount_micros");
        mPriceCurrencyCode = o.optString("price_currency_code");
    }

    public String getSku() {
        return mSku;
    }

    public String getPrice() {
        return mPrice;
    }

    public long getPriceAmountMicros() {
        return mPriceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return mPriceCurrencyCode;
    }
}
