/*
 * Reads one price record from a JSONObject: product_id, price as a double, and attrs.
 */
package com.weldedor.app.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 价格实体类
 */
public class Price {
    public String productId;
    public double price;
    public String attrs;

    public static Price json2Price(JSONObject data) {
        Price price = new Price();
        try {
            price.productId = data.getString("product_id");
            price.price = data.getDouble("price");
            price.attrs = data.getString("attrs");

        }
        catch (JSONException e) {
            e.printStackTrace();
            // Any missing or mistyped key makes the method return null instead of a partly filled
            // Price.
            price = null;
        }
        return price;
    }
}
