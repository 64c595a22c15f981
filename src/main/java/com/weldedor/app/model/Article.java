/*
 * Holds one article summary filled from JSON. parseList turns each array element into an Article
 * through setDatas, so list parsing and single-record parsing share one key mapping. Failures are
 * printed and never thrown, leaving fields at their defaults.
 */
package com.weldedor.app.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Article {

    public String id = "0";

    public String title = "";
    public String category = "";
    /**
     * Filled from the JSON key update_time rather than a key named time.
     */
    public String time = "";
    public String summary = "";
    public String pic = "";

    /**
     * Reads id, title, category, update_time, summary and pic in order. The first missing or
     * mistyped key ends the reading: fields after it keep their empty defaults, while earlier
     * fields keep their parsed values.
     */
    public void setDatas(String jdata) {
        try {
            JSONObject jo = new JSONObject(jdata);
            this.id = jo.getString("id");
            this.title = jo.getString("title");
            this.category = jo.getString("category");
            this.time = jo.getString("update_time");
            this.summary = jo.getString("summary");
            this.pic = jo.getString("pic");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static ArrayList<Article> parseList(String jstr) {
        ArrayList<Article> list = new ArrayList<Article>();
        try {
            // If jstr is not a JSON array, the error is printed and an empty list is returned.
            // Malformed elements are still added with whatever fields were read.
            JSONArray ja = new JSONArray(jstr);
            int len = ja.length();
            for (int k = 0; k < len; k++) {
                String jdata = ja.getString(k);
                Article mi = new Article();
                mi.setDatas(jdata);
                list.add(mi);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }
}
