/*
 * Holds one shopping cart line filled from JSON, plus a selection flag that is local only. parse
 * builds a complete item or returns null. parseList collects only the items that parse
 * successfully.
 */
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
    /**
     * Set to false by the constructor and never read from JSON; it tracks selection locally.
     */
    public boolean selected;

    public CartGoods() {
        selected = false;
    }

    /**
     * Unlike the models that fill fields in place, this returns null rather than a half-filled
     * item whenever any key is missing or mistyped, so callers must check for null. Note the key
     * mapping: goodsId comes from product_id, goodsName from product_name, pic from cover and
     * model from attrs.
     */
    public static CartGoods parse(String jdata) {
        CartGoods goods = new CartGoods();
        JSONObject jo;
        try {
            jo = new JSONObject(jdata);
            goods.id = jo.getString("id");
            goods.storeId = jo.getString("store_id");
            goods.goodsId = jo.getString("product_id");
            // num must be readable as an int and price as a double, or the whole item becomes
            // null.
            goods.num = jo.getInt("num");
            goods.goodsName = jo.getString("product_name");
            goods.pic = jo.getString("cover");
            goods.price = jo.getDouble("price");
            goods.model = jo.getString("attrs");
        } catch (JSONException e) {
            e.printStackTrace();
            goods = null;
        }
        return goods;
    }

    /**
     * Throws JSONException when jstr is not a JSON array, instead of returning an empty list.
     * Elements that parse rejects are skipped. For example, an array of 3 where one element lacks
     * price yields 2 items.
     */
    public static ArrayList<CartGoods> parseList(String jstr) throws JSONException {
        ArrayList<CartGoods> goodses = new ArrayList<CartGoods>();
        JSONArray ja = new JSONArray(jstr);
        for (int i = 0; i < ja.length(); i++) {
            String jdata = ja.getString(i);
            CartGoods goods = parse(jdata);
            if (goods != null)
                goodses.add(goods);
        }
        return goodses;
    }
}
