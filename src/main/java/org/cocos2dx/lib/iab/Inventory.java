/*
 * Holds two maps keyed by SKU, filled by queryInventoryAsync and read by the game. A second entry
 * with the same SKU replaces the first. A missing SKU, including one removed by erasePurchase,
 * returns null.
 */
package org.cocos2dx.lib.iab;

import java.util.HashMap;
import java.util.Map;

// Owned purchases and product details by SKU.
public class Inventory {
    private final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    public void erasePurchase(String sku) {
        mPurchaseMap.remove(sku);
    }

    void addSkuDetails(SkuDetails details) {
        mSkuMap.put(details.getSku(), details);
    }

    void addPurchase(Purchase purchase) {
        mPurchaseMap.put(purchase.getSku(), purchase);
    }
}
