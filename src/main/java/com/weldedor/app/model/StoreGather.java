/*
 * Turns a JSON array of store records that carry a status and a time into StoreGather objects, one
 * per element, each filled by setDatas. Parse errors are printed and never thrown.
 */
package com.weldedor.app.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreGather {
    public String id = "0";
    public String name = "";
    public String logo = "";
    public String categoryName = "";
    public String address = "";
    /**
     * status has no initializer and statusInfo starts null, so they stay 0 and null when parsing
     * stops before them.
     */
    public int status;
    public String statusInfo;
    public String time = "";
    public String num = "";

    /**
     * Every key is required and reading stops at the first missing one. A record without
     * status_info keeps the fields read before it but leaves status, time and num at their
     * defaults.
     */
    public void setDatas(String jStr){
        try {
            JSONObject jsonStore = new JSONObject(jStr);
            id = jsonStore.getString("id");
            logo = jsonStore.getString("logo");
            name = jsonStore.getString("name");
            categoryName = jsonStore.getString("category_name");
            address = jsonStore.getString("address");
            statusInfo = jsonStore.getString("status_info");
            status =  jsonStore.getInt("status");
            time = jsonStore.getString("time");
            num = jsonStore.getString("num");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static ArrayList<StoreGather> parseList(String jsonStore){
        ArrayList<StoreGather> stores = new ArrayList<StoreGather>();
        try {
            JSONArray jRow = new JSONArray(jsonStore);
            int length = jRow.length();
            for(int i=0; i<length; i++){
                String sProduct = jRow.getString(i);
                StoreGather mStore = new StoreGather();
                mStore.setDatas(sProduct);
                stores.add(mStore);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return stores;
    }
}
