/*
 * Builds RecMember objects from JSON. parseList turns each array element into text and fills a new
 * instance through setDatas. JSON errors are printed and swallowed, so bad input gives partly
 * filled members or an empty list.
 */
package com.weldedor.app.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 推荐会员实体类
 */
public class RecMember {

    public String id;
    public String info;
    public String phone;
    public String number;
    public String remark;
    public String regTime;

    /**
     * Keys are read in the order id, phone, number, reg_time (stored in regTime), info, remark.
     * The first missing key leaves that field and every later one null, even though info and
     * remark are declared earlier in the class.
     */
    public void setDatas(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            this.id = jsonObject.getString("id");
            this.phone = jsonObject.getString("phone");
            this.number = jsonObject.getString("number");
            this.regTime = jsonObject.getString("reg_time");
            this.info = jsonObject.getString("info");
            this.remark = jsonObject.getString("remark");
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 解析列表
    public static ArrayList<RecMember> parseList(String json) {
        // Input that is not a JSON array returns an empty list. Otherwise there is one member per
        // element, in array order.
        ArrayList<RecMember> datas = new ArrayList<RecMember>();
        try {
            JSONArray array = new JSONArray(json);
            int len = array.length();
            for (int i = 0; i < len; i++) {
                String jsonData = array.getString(i);
                RecMember data = new RecMember();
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
