package org.cocos2dx.lib.iab;
// TEMPORARY compile-only skeleton
public class Inventory {
    public SkuDetails getSkuDetails(String sku) { return null; }
    public Purchase getPurchase(String sku) { return null; }
    public void erasePurchase(String sku) {}
}
