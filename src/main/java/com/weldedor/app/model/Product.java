/*
 * Builds Product objects from JSON, either one at a time with parseOne or from an array with
 * parseList; both go through setDatas. price is kept as a string. Fields start as empty strings
 * with id "0", so a key that fails to parse leaves its default instead of null.
 */
package com.weldedor.app.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商品实体
 */
public class Product {
    public String id = "0";
    public String name = "";
    public String cover = "";
    public String price = "";
    public String info = "";

    /**
     * id, name, cover and price are required in that order, and the first missing one stops the
     * reading.
     */
    public void setDatas(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            this.id = jsonObject.getString("id");
            this.name = jsonObject.getString("name");
            this.cover = jsonObject.getString("cover");
            this.price = jsonObject.getString("price");
            // info is optional; when it is absent, the field keeps "".
            if (jsonObject.has("info")) {
                this.info = jsonObject.getString("info");
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 解析一条商品信息
    public static Product parseOne(String json) {
        // Never returns null. Unparsable text yields a Product with id "0" and empty strings.
        Product product = new Product();
        product.setDatas(json);
        return product;
    }

    // 解析商品列表
    public static ArrayList<Product> parseList(String json) {
        // Input that is not a JSON array returns an empty list. Otherwise there is one Product per
        // element, in order.
        ArrayList<Product> products = new ArrayList<Product>();
        try {
            JSONArray array = new JSONArray(json);
            int len = array.length();
            for (int i = 0; i < len; i++) {
                String jsonArc = array.getString(i);
                Product product = new Product();
                product.setDatas(jsonArc);
                products.add(product);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return products;
    }
}
