/*
 * Builds MemberVideo objects from JSON. parseList turns each array element into text and fills a
 * new instance through setDatas. JSON errors are printed and swallowed, so bad input gives partly
 * filled objects or an empty list.
 */
package com.weldedor.app.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 会员视频实体
 */
public class MemberVideo {
    public String id;
    public String title;
    public String cover;// 封面
    public String info;
    public int status;

    /**
     * The four strings are read first and status last with getInt. A status that is not numeric
     * therefore leaves status at 0 while the other fields are already set.
     */
    public void setDatas(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            this.id = jsonObject.getString("id");
            this.title = jsonObject.getString("title");
            this.cover = jsonObject.getString("cover");
            this.info = jsonObject.getString("info");
            this.status = jsonObject.getInt("status");
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 解析列表
    public static ArrayList<MemberVideo> parseList(String json) {
        // Input that is not a JSON array returns an empty list. Otherwise there is one entry per
        // element, in array order.
        ArrayList<MemberVideo> datas = new ArrayList<MemberVideo>();
        try {
            JSONArray array = new JSONArray(json);
            int len = array.length();
            for (int i = 0; i < len; i++) {
                String jsonData = array.getString(i);
                MemberVideo data = new MemberVideo();
                data.setDatas(jsonData);
                datas.add(data);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return datas;
    }
}
