/*
 * Maps a JSON array of wholesaler objects to Wholesaler instances.
 */
package com.weldedor.app.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Wholesaler {
    public String id;
    public String name;
    public String province;
    public String city;
    public String price;

    /**
     * Unlike the other models, this throws JSONException to the caller on any bad element and
     * returns no partial list. province and city are never set and stay null.
     */
    public static ArrayList<Wholesaler> parseList(String jsonMsg) throws JSONException {
        ArrayList<Wholesaler> wholesalers = new ArrayList<Wholesaler>();
        JSONArray arr = new JSONArray(jsonMsg);
        for (int i = 0; i < arr.length(); i++) {
            JSONObject data = arr.getJSONObject(i);
            Wholesaler wholesaler = new Wholesaler();
            wholesaler.id = data.getString("id");
            wholesaler.name = data.getString("name");
            wholesaler.price = data.getString("price");
            wholesalers.add(wholesaler);
        }
        return wholesalers;
    }
}
