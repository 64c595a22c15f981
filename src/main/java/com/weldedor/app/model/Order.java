/*
 * Builds Order objects from JSON. parseList turns each array element into text and fills a new
 * Order through setDatas. JSON errors are printed and swallowed.
 */
package com.weldedor.app.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单实体
 */
public class Order {
    public String id;
    public String nickname;
    public String time;

    /**
     * create_time is stored in time. A missing key leaves that field and any later ones null.
     */
    public void setDatas(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            this.id = jsonObject.getString("id");
            this.nickname = jsonObject.getString("nickname");
            this.time = jsonObject.getString("create_time");
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 解析订单列表
    public static ArrayList<Order> parseList(String json) {
        // Input that is not a JSON array returns an empty list. Otherwise there is one Order per
        // element, in array order.
        ArrayList<Order> orders = new ArrayList<Order>();
        try {
            JSONArray array = new JSONArray(json);
            int len = array.length();
            for (int i = 0; i < len; i++) {
                String jsonData = array.getString(i);
                Order order = new Order();
                order.setDatas(jsonData);
                orders.add(order);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return orders;
    }
}
