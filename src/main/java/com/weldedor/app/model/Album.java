/*
 * Holds one photo album record (id, name, cover, item count) filled from JSON. parseList builds
 * one Album per array element and fills each through setDatas, so both paths read the same keys.
 * Errors are printed, not thrown.
 */
package com.weldedor.app.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Album {

    public String id = "0";
    /**
     * The default name stays in place when parsing fails before the name key is read.
     */
    public String name = "默认相册";
    public String cover = "";
    public String number = "0";

    /**
     * Reads id, name, cover and number in that order. A failing key stops the reading there: later
     * fields keep their defaults and earlier ones keep their parsed values. number is read as a
     * string, not an int.
     */
    public void setDatas(String jdata) {
        try {
            JSONObject jo = new JSONObject(jdata);
            this.id = jo.getString("id");
            this.name = jo.getString("name");
            this.cover = jo.getString("cover");
            this.number = jo.getString("number");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static ArrayList<Album> parseList(String jstr) {
        ArrayList<Album> list = new ArrayList<Album>();
        try {
            // A non-array input is printed and yields an empty list. Elements whose setDatas fails
            // are still added, with only partial data.
            JSONArray ja = new JSONArray(jstr);
            int len = ja.length();
            for (int k = 0; k < len; k++) {
                Album al = new Album();
                String jdata = ja.getString(k);
                al.setDatas(jdata);
                list.add(al);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }
}
