/*
 * Turns a JSON array of {id, name} objects into GoodsCategory items, with parseList handing each
 * element's text to setDatas. Parse errors are printed, not thrown.
 */
package com.weldedor.app.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A store's goods category.
 */
public class GoodsCategory {
    public String id = "0";
    public String name = "";

    public void setDatas(String jdata) {
        try {
            JSONObject jo = new JSONObject(jdata);
            // A missing key throws here, so id may already be set while name stays "".
            this.id = jo.getString("id");
            this.name = jo.getString("name");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static ArrayList<GoodsCategory> parseList(String jstr) {
        ArrayList<GoodsCategory> cates = new ArrayList<GoodsCategory>();
        try {
            JSONArray ja = new JSONArray(jstr);
            int len = ja.length();
            for (int k = 0; k < len; k++) {
                GoodsCategory cate = new GoodsCategory();
                cate.setDatas(ja.getString(k));
                cates.add(cate);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Bad array text gives an empty list, and a failing element ends the loop with earlier
        // items kept.
        return cates;
    }
}
