/*
 * Holds one product's id, description, name, original price and current price as the fields that
 * object2Jsonstr turns into a JSON object.
 */
package com.syviria.beans;

public class IAProductInfo extends JsonBean {
    public IAProductInfo(String productId, String description, String name, String oPrice, String price) {
        fields.put("productId", productId);
        fields.put("description", description);
        fields.put("name", name);
        fields.put("oPrice", oPrice);
        fields.put("price", price);
    }
}
