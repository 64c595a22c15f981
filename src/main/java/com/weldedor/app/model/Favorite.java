/*
 * Holds one saved favourite, referring to some other record by data id and type, filled from JSON.
 * parse returns either a complete Favorite or null, and parseList keeps only the non-null results.
 */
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
     * Requires all six keys. The title comes from title, but pic comes from cover. A missing key
     * prints the exception and returns null instead of a partial object.
     */
    public static Favorite parse(String jdata) {
        Favorite favorite = new Favorite();
        try {
            JSONObject jo = new JSONObject(jdata);
            favorite.id = jo.getString("id");
            favorite.dataId = jo.getString("data_id");
            favorite.type = jo.getString("type");
            favorite.title = jo.getString("title");
            // The JSON key is cover, not pic.
            favorite.pic = jo.getString("cover");
            favorite.description = jo.getString("description");
        } catch (JSONException e) {
            e.printStackTrace();
            favorite = null;
        }
        return favorite;
    }

    public static ArrayList<Favorite> parseList(String jstr) {
        ArrayList<Favorite> favorites = new ArrayList<Favorite>();
        try {
            // A non-array input gives an empty list. Elements that parse rejects are skipped, so
            // the result can be shorter than the array.
            JSONArray ja = new JSONArray(jstr);
            for (int i = 0; i < ja.length(); i++) {
                String jdata = ja.getString(i);
                Favorite favorite = parse(jdata);
                if (favorite != null)
                    favorites.add(favorite);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return favorites;
    }

}
