package com.weldedor.app.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CartGoods {

    public String id;
    public String storeId;
    public String goodsId;
    public String goodsName;
    public String pic;
    public double price;
    public String model;
    public int num;
    public boolean selected;

    public CartGoods() {
        selected = false;
    }

    /**
     * Returns null if any key is missing or mistyped, so a half-filled item is never returned.
     */
    public static CartGoods parse(String jdata) {
        CartGoods product = new CartGoods();
        JSONObject jo;
        try {
            jo = new JSONObject(jdata);
            product.id = jo.getString("id");
            product.storeId = jo.getString("store_id");
            product.goodsId = jo.getString("product_id");
            // num must be an integer and price a number, or the whole item is rejected.
            product.num = jo.getInt("num");
            product.goodsName = jo.getString("product_name");
            product.pic = jo.getString("cover");
            product.price = jo.getDouble("price");
            product.model = jo.getString("attrs");
        } catch (JSONException e) {
            e.printStackTrace();
            product = null;
        }
        return product;
    }

    /**
     * Unlike the other parsers, this one throws when the input is not a JSON array. Bad items are
     * skipped, not added.
     */
    public static ArrayList<CartGoods> parseList(String jstr) throws JSONException {
        ArrayList<CartGoods> goodses = new ArrayList<CartGoods>();
        JSONArray ja = new JSONArray(jstr);
        for (int i = 0; i < ja.length(); i++) {
            String jdata = ja.getString(i);
            CartGoods product = parse(jdata);
            if (product != null)
                goodses.add(product);
        }
        return goodses;
    }
}
