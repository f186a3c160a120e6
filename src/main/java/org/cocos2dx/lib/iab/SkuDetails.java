package org.cocos2dx.lib.iab;
// TEMPORARY compile-only skeleton
public class SkuDetails {
    public long getPriceAmountMicros() { return 0; }
    public String getPriceCurrencyCode() { return null; }
    public String getPrice() { return null; }
}
