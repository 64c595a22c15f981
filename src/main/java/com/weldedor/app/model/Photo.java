/*
 * Builds Photo objects from JSON album records. parseList turns each array element into text and
 * fills a new Photo through setDatas. Fields start as non-null defaults, so a key that fails to
 * parse leaves its default in place.
 */
package com.weldedor.app.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 相册封面图实体
 */
public class Photo {
    public String id = "0";
    public String name = "";
    public String pic = "";
    /**
     * Neither field is read from JSON. Parsed photos always start with uploaded true and progress
     * 0.
     */
    public boolean uploaded = true;
    public int progress = 0;

    /**
     * The JSON key cover fills pic. A missing key stops the reading, and the remaining fields keep
     * their defaults.
     */
    public void setDatas(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            this.id = jsonObject.getString("id");
            this.name = jsonObject.getString("name");
            this.pic = jsonObject.getString("cover");
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 解析照片
    public static ArrayList<Photo> parseList(String jsonStr) {
        // Input that is not a JSON array returns an empty list. Otherwise there is one Photo per
        // element, in order.
        ArrayList<Photo> photos = new ArrayList<Photo>();
        try {
            JSONArray array = new JSONArray(jsonStr);
            int len = array.length();
            for (int i = 0; i < len; i++) {
                Photo photo = new Photo();
                String json = array.getString(i);
                photo.setDatas(json);
                photos.add(photo);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return photos;
    }
}
