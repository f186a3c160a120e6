package org.cocos2dx.lib.iab;
// TEMPORARY compile-only skeleton
public class Purchase {
    public String getSku() { return null; }
    public String getProductType() { return null; }
    public String getPackageName() { return null; }
    public String getToken() { return null; }
}
