/*
 * Holds one product entry filled from JSON, and is Serializable so it can be passed as a
 * serialized object. parseList builds a Goods for each array element through setDatas. Errors are
 * printed, not thrown.
 */
package com.weldedor.app.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Goods implements Serializable {

    /**
     * Has no default, unlike the other string fields, so it stays null when parsing fails before
     * the id key.
     */
    public String id;
    public String name = "";
    public String pic = "";
    /**
     * Kept as the raw string from JSON, not converted to a number.
     */
    public String price = "";
    public int status;
    /**
     * setDatas never reads this field, so it stays empty unless assigned elsewhere.
     */
    public String info = "";

    /**
     * Reads id, name, cover, price and status in that order. pic comes from the cover key and
     * status must be an int. A failing key stops the reading and leaves the later fields at their
     * defaults.
     */
    public void setDatas(String jdata) {
        try {
            JSONObject jo = new JSONObject(jdata);
            this.id = jo.getString("id");
            this.name = jo.getString("name");
            this.pic = jo.getString("cover");
            this.price = jo.getString("price");
            this.status = jo.getInt("status");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static ArrayList<Goods> parseList(String jstr) {
        ArrayList<Goods> goodses = new ArrayList<Goods>();
        try {
            // A non-array input gives an empty list. Malformed elements are still added, with
            // partial data.
            JSONArray ja = new JSONArray(jstr);
            int len = ja.length();
            for (int k = 0; k < len; k++) {
                String jdata = ja.getString(k);
                Goods mi = new Goods();
                mi.setDatas(jdata);
                goodses.add(mi);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return goodses;
    }
}
