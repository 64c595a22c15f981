/*
 * Builds Magician objects from JSON. parseList walks an array and hands the text of each element
 * to setDatas on a fresh instance. Parse errors are printed and swallowed instead of thrown, so
 * callers get partly filled objects or an empty list, never an exception.
 */
package com.weldedor.app.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 魔术师实体
 */
public class Magician {
    public String id;
    public String name;
    public String photo;
    public String summary; // 摘要
    public String title;// 头衔

    /**
     * Keys are read in the order id, name, photo, title, summary. The first missing key stops the
     * reading, so earlier fields stay set and later ones stay null.
     */
    public void setDatas(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            this.id = jsonObject.getString("id");
            this.name = jsonObject.getString("name");
            this.photo = jsonObject.getString("photo");
            this.title = jsonObject.getString("title");
            this.summary = jsonObject.getString("summary");
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 解析魔术师列表
    public static ArrayList<Magician> parseList(String json) {
        // Each element is turned back into text and parsed again by setDatas, whose errors don't
        // reach this loop. Input that is not a JSON array yields an empty list.
        ArrayList<Magician> magicians = new ArrayList<Magician>();
        try {
            JSONArray array = new JSONArray(json);
            int len = array.length();
            for (int i = 0; i < len; i++) {
                String jsonData = array.getString(i);
                Magician magician = new Magician();
                magician.setDatas(jsonData);
                magicians.add(magician);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return magicians;
    }
}
