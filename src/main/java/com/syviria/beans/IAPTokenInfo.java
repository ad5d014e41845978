/*
 * Holds one purchase's package name, product id, purchase token and service order id as the fields
 * that object2Jsonstr serializes.
 */
package com.syviria.beans;

public class IAPTokenInfo extends JsonBean {
    public IAPTokenInfo(String packageName, String productId, String purchaseToken, String serviceOrderId) {
        fields.put("packageName", packageName);
        fields.put("productId", productId);
        fields.put("purchaseToken", purchaseToken);
        fields.put("serviceOrderId", serviceOrderId);
    }
}
