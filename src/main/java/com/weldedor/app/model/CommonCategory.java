/*
 * Holds one category node, with a parent id, filled from JSON. parseList builds a CommonCategory
 * for each array element through setDatas. The selected flag is local state that the JSON never
 * sets.
 */
package com.weldedor.app.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonCategory {

    public String id = "0";
    public String pid = "0";
    public String name = "";
    /**
     * Set to a copy of name during parsing, so the original name stays available if name is
     * reassigned later.
     */
    public String realName = "";
    public String logo = "";
    public boolean selected = false;

    public void setDatas(String jdata) {
        try {
            JSONObject jo = new JSONObject(jdata);
            this.id = jo.getString("id");
            this.pid = jo.getString("pid");
            // logo is optional and keeps its empty default when absent. id and pid are required.
            if (jo.has("logo"))
                this.logo = jo.getString("logo");
            this.name = jo.getString("name");
            // Runs only after name has been read successfully; if any earlier key fails, both
            // fields stay empty.
            this.realName = this.name;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static ArrayList<CommonCategory> parseList(String jstr) {
        ArrayList<CommonCategory> cates = new ArrayList<CommonCategory>();
        try {
            // A non-array input gives an empty list. Elements that fail setDatas are still added,
            // with default values.
            JSONArray ja = new JSONArray(jstr);
            int len = ja.length();
            for (int k = 0; k < len; k++) {
                CommonCategory item = new CommonCategory();
                String jdata = ja.getString(k);
                item.setDatas(jdata);
                cates.add(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return cates;
    }
}
