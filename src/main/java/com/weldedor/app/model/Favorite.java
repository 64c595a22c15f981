package com.weldedor.app.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Favorite {
    public String id = "0";
    public String dataId = "0";
    public String type = "";
    public String title = "";
    public String pic = "";
    public String description = "";

    /**
     * pic is read from cover. Any missing key returns null instead of a partial item.
     */
    public static Favorite parse(String jdata) {
        Favorite photo = new Favorite();
        try {
            JSONObject jo = new JSONObject(jdata);
            photo.id = jo.getString("id");
            photo.dataId = jo.getString("data_id");
            photo.type = jo.getString("type");
            photo.title = jo.getString("title");
            photo.pic = jo.getString("cover");
            photo.description = jo.getString("description");
        } catch (JSONException e) {
            e.printStackTrace();
            photo = null;
        }
        return photo;
    }

    /**
     * Null items are skipped. Input that is not an array gives an empty list instead of throwing.
     */
    public static ArrayList<Favorite> parseList(String jstr) {
        ArrayList<Favorite> accounts = new ArrayList<Favorite>();
        try {
            JSONArray ja = new JSONArray(jstr);
            for (int i = 0; i < ja.length(); i++) {
                String jdata = ja.getString(i);
                Favorite photo = parse(jdata);
                if (photo != null)
                    accounts.add(photo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return accounts;
    }

}
