/*
 * Parses store records from JSON text into Store objects. parseList splits a JSON array and hands
 * each element's text to setDatas, which fills the public fields in place. Fields keep their
 * initial values for any optional key that is absent, and parsing never sets distance.
 */
package com.weldedor.app.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Store {
    public String id = "0";
    public String name = "";
    public String zyyw = "";
    public String logo = "";
    public String rate = "";
    public String categoryName = "";
    public double latitude = 0.0;
    public double longitude = 0.0;
    public String distance = "计算中";
    public String address = "";
    public String phone = "";
    public JSONObject extInfo = new JSONObject();
    public int qfType = 0;
    public boolean isGroup = false;
    public String srcJson;

    /**
     * Reads keys in order and stops at the first missing required key or type mismatch, returning
     * false. Fields already assigned keep their new values, so a failed store is partly filled.
     */
    public boolean setDatas(String jStr){
        boolean result = true;
        // Stored before parsing, so the raw text is kept even when parsing fails.
        srcJson = jStr;
        try {
            JSONObject jsonStore = new JSONObject(jStr);
            id = jsonStore.getString("id");
            logo = jsonStore.getString("logo");
            name = jsonStore.getString("name");
            if (jsonStore.has("rate")){
                rate = jsonStore.getString("rate");
            }
            categoryName = jsonStore.getString("category_name");
            latitude = jsonStore.getDouble("latitude");
            longitude = jsonStore.getDouble("longitude");
            address = jsonStore.getString("address");
            if (jsonStore.has("zyyw")){
                zyyw = jsonStore.getString("zyyw");
            }
            if (jsonStore.has("qf_type")){
                qfType = jsonStore.getInt("qf_type");
            }
            if (jsonStore.has("is_group")){
                // Only exactly 1 counts: is_group 1 gives true, while 0 or 2 give false.
                isGroup = jsonStore.getInt("is_group")==1;
            }
            if (jsonStore.has("ext_info")){
                extInfo = jsonStore.getJSONObject("ext_info");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * The boolean from setDatas is ignored, so a store that failed to parse is still added.
     * Invalid array text yields the elements added so far, or an empty list.
     */
    public static ArrayList<Store> parseList(String jsonStore){
        ArrayList<Store> stores = new ArrayList<Store>();
        try {
            JSONArray jRow = new JSONArray(jsonStore);
            int length = jRow.length();
            for(int i=0; i<length; i++){
                String sProduct = jRow.getString(i);
                Store mStore = new Store();
                mStore.setDatas(sProduct);
                stores.add(mStore);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return stores;
    }
}
