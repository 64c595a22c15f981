/*
 * Holds one record with an avatar, name, info text, a referenced data id and a creation time,
 * filled from JSON. parseList creates one instance for each array element and fills it through
 * setDatas. Errors are printed, not thrown.
 */
package com.weldedor.app.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Dt {

    /**
     * No field has a default, so any key that is not read leaves its field null.
     */
    public String id;
    public String avatar;
    public String dataId;
    public String info;
    public String name;
    public String time;

    /**
     * Reads id, avatar, name, create_time, data_id and info in that order. time comes from
     * create_time and dataId from data_id. The first failing key ends the reading, leaving the
     * later fields null.
     */
    public void setDatas(String jdata) {
        try {
            JSONObject jo = new JSONObject(jdata);
            this.id = jo.getString("id");
            this.avatar = jo.getString("avatar");
            this.name = jo.getString("name");
            this.time = jo.getString("create_time");
            this.dataId = jo.getString("data_id");
            this.info = jo.getString("info");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static ArrayList<Dt> parseList(String jstr) {
        ArrayList<Dt> list = new ArrayList<Dt>();
        try {
            // A non-array input gives an empty list. Elements that fail setDatas are still added,
            // with null fields.
            JSONArray ja = new JSONArray(jstr);
            int len = ja.length();
            for (int k = 0; k < len; k++) {
                String jdata = ja.getString(k);
                Dt mi = new Dt();
                mi.setDatas(jdata);
                list.add(mi);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }
}
