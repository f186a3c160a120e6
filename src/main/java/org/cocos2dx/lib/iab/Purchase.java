/*
 * Parses one purchase JSON at construction and keeps the raw text for toString. The item type is
 * passed in by the caller, not read from the JSON.
 */
package org.cocos2dx.lib.iab;

import org.json.JSONException;
import org.json.JSONObject;

// An owned product, read from Play's purchase data (JSON).
public class Purchase {
    private final String mItemType;
    private final String mOriginalJson;
    private final String mSku;
    private final String mPackageName;
    private final String mToken;

    public Purchase(String itemType, String jsonPurchaseInfo) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        // productId and purchaseToken are required and throw JSONException when missing;
        // packageName is optional and becomes an empty string.
        mSku = o.getString("productId");
        mPackageName = o.optString("packageName");
        mToken = o.getString("purchaseToken");
    }

    public String getSku() {
        return mSku;
    }

    public String getProductType() {
        return mItemType;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getToken() {
        return mToken;
    }

    @Override
    public String toString() {
        return "Purchase(" + mItemType + "): " + mOriginalJson;
    }
}
