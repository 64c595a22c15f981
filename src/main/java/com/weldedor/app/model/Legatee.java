/*
 * Holds one legatee record (name, identity card number, order, lock flag) filled from JSON.
 * parseList creates a Legatee for each array element and fills it through setDatas. Errors are
 * printed and never thrown.
 */
package com.weldedor.app.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Legatee {

    public String id;
    public String name;
    public String idCard;
    /**
     * Parsed from the integer key inherit_order; it stays 0 if the reading stops before that key.
     */
    public int inheritOrder;
    /**
     * Parsed from the integer key locked and read last, so it stays 0 when any earlier key fails.
     */
    public int locked;

    /**
     * Reads id, name, id_card, inherit_order and locked in that order. idCard comes from id_card.
     * A missing key or a non-integer number stops the reading there, leaving the later string
     * fields null and the later ints 0.
     */
    public void setDatas(String jdata) {
        try {
            JSONObject jo = new JSONObject(jdata);
            this.id = jo.getString("id");
            this.name = jo.getString("name");
            this.idCard = jo.getString("id_card");
            this.inheritOrder = jo.getInt("inherit_order");
            this.locked = jo.getInt("locked");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static ArrayList<Legatee> parseList(String jstr) {
        ArrayList<Legatee> list = new ArrayList<Legatee>();
        try {
            // A non-array input gives an empty list. Elements that fail setDatas are still added,
            // with partial data.
            JSONArray ja = new JSONArray(jstr);
            int len = ja.length();
            for (int k = 0; k < len; k++) {
                String jdata = ja.getString(k);
                Legatee mi = new Legatee();
                mi.setDatas(jdata);
                list.add(mi);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }
}
