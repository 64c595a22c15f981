/*
 * Holds one chat room record (id, avatar, name, number, password) filled from JSON. parseList
 * creates a ChatRoom for each array element and fills it through setDatas. Parse errors are
 * printed, not thrown.
 */
package com.weldedor.app.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatRoom {

    /**
     * No field has a default, so any key that is not read leaves its field null.
     */
    public String id;
    public String avatar;
    public String name;
    public String number;
    public String password;

    /**
     * Reads id, avatar, name, number and password in that order. The first missing key stops the
     * reading, so the fields after it stay null while earlier ones keep their values.
     */
    public void setDatas(String jdata) {
        try {
            JSONObject jo = new JSONObject(jdata);
            this.id = jo.getString("id");
            this.avatar = jo.getString("avatar");
            this.name = jo.getString("name");
            this.number = jo.getString("number");
            this.password = jo.getString("password");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static ArrayList<ChatRoom> parseList(String jstr) {
        ArrayList<ChatRoom> list = new ArrayList<ChatRoom>();
        try {
            // A non-array input gives an empty list. Elements that fail setDatas are still added,
            // with null fields.
            JSONArray ja = new JSONArray(jstr);
            int len = ja.length();
            for (int k = 0; k < len; k++) {
                String jdata = ja.getString(k);
                ChatRoom mi = new ChatRoom();
                mi.setDatas(jdata);
                list.add(mi);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }
}
