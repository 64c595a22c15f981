/*
 * Builds NearbyUser objects from JSON records of nearby members. parseList creates an instance per
 * array element and fills it through setDatas. JSON errors are printed and swallowed. distance is
 * not part of the JSON and keeps its placeholder until a caller sets it.
 */
package com.weldedor.app.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 附近用户实体
 */
public class NearbyUser {
    public String id;
    public String nickname;
    public String avatar;
    public double latitude;
    public double longitude;
    public String sign; // 个性签名
    public String info;
    public String gender = "";

    /**
     * Starts as placeholder text, not a number, and setDatas never changes it.
     */
    public String distance = "计算中";// 距离

    /**
     * Matches the field defaults. A user whose lat or lng failed to parse therefore reads as 0, 0.
     */
    public NearbyUser() {
        latitude = 0;
        longitude = 0;
    }

    /**
     * member_id maps to id and lat/lng map to latitude/longitude, read as doubles. The first
     * missing key stops the rest, so gender keeps "" and the other later fields stay null.
     */
    public void setDatas(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            this.id = jsonObject.getString("member_id");
            this.nickname = jsonObject.getString("nickname");
            this.avatar = jsonObject.getString("avatar");
            this.latitude = jsonObject.getDouble("lat");
            this.longitude = jsonObject.getDouble("lng");
            this.sign = jsonObject.getString("sign");
            this.info = jsonObject.getString("info");
            this.gender = jsonObject.getString("gender");
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 解析附近的人
    public static ArrayList<NearbyUser> parseList(String jsonStr) {
        // Input that is not a JSON array returns an empty list. Otherwise there is one user per
        // element, in order.
        ArrayList<NearbyUser> users = new ArrayList<NearbyUser>();
        try {
            JSONArray array = new JSONArray(jsonStr);
            int len = array.length();
            for (int i = 0; i < len; i++) {
                NearbyUser user = new NearbyUser();
                String jsonCate = array.getString(i);
                user.setDatas(jsonCate);
                users.add(user);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return users;
    }
}
