/*
 * Holds one user comment (author, rating, text, pictures, extra info) filled from JSON. The static
 * parse turns a JSON array into a list by creating a Comment for each element and calling setDatas
 * on it. Errors are printed and leave defaults in place.
 */
package com.weldedor.app.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Comment {

    public String id = "0";
    public String memberId = "0";
    public String nickname = "";
    /**
     * The rating defaults to 5 and is overwritten only if the star key is read successfully.
     */
    public float star = 5;
    public String avatar = "";
    public String time = "";
    public String content = "";
    /**
     * Holds the raw pics value as one string and does not split it.
     */
    public String pics = "";
    /**
     * Starts as an empty object, so it is non-null even when ext_info is absent.
     */
    public JSONObject extInfo = new JSONObject();

    public void setDatas(String jdata) {
        try {
            JSONObject jo = new JSONObject(jdata);
            this.id = jo.getString("id");
            this.memberId = jo.getString("member_id");
            this.avatar = jo.getString("avatar");
            this.nickname = jo.getString("nickname");
            this.time = jo.getString("create_time");
            this.content = jo.getString("content");
            this.pics = jo.getString("pics");
            // Read as a double and narrowed to float; for example, 4.5 becomes 4.5f. A missing or
            // non-numeric star stops the reading here and leaves the default 5.
            this.star = (float) jo.getDouble("star");
            // ext_info is optional and is read last. If it is present but not an object,
            // getJSONObject throws, and all earlier fields are already set.
            if (jo.has("ext_info"))
                this.extInfo = jo.getJSONObject("ext_info");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a list even though it is named parse. A non-array input gives an empty list, and
     * every element is added whether or not setDatas succeeded.
     */
    public static ArrayList<Comment> parse(String jstr) {
        ArrayList<Comment> comments = new ArrayList<Comment>();
        try {
            JSONArray ja = new JSONArray(jstr);
            int len = ja.length();
            for (int k = 0; k < len; k++) {
                String jdata = ja.getString(k);
                Comment comment = new Comment();
                comment.setDatas(jdata);
                comments.add(comment);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return comments;
    }
}
