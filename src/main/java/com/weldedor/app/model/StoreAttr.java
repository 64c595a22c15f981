/*
 * Builds a list of filter attributes from a JSON array, parsing each element with setDatas and
 * putting a fixed catch-all entry first.
 */
package com.weldedor.app.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreAttr {
    public String id = "0";
    public String name = "";
    public String categoryId = "0";

    /**
     * Errors are only printed; a missing key leaves that field and every later one at its previous
     * value.
     */
    public void setDatas(String jStr){
        try {
            JSONObject jsonProduct = new JSONObject(jStr);
            id = jsonProduct.getString("id");
            categoryId = jsonProduct.getString("category_id");
            name = jsonProduct.getString("name");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static ArrayList<StoreAttr> parseList(String jsonAttrs){
        ArrayList<StoreAttr> storeAttrs = new ArrayList<StoreAttr>();
        // Index 0 is always this entry, with id and categoryId "0". The result is therefore never
        // empty, and server entries start at index 1.
        StoreAttr noLimit = new StoreAttr();
        noLimit.id = "0";
        noLimit.categoryId = "0";
        noLimit.name = "不限";
        storeAttrs.add(noLimit);
        try {
            JSONArray jRow = new JSONArray(jsonAttrs);
            int length = jRow.length();
            for(int i=0; i<length; i++){
                StoreAttr storeAttr = new StoreAttr();
                String sProduct = jRow.getString(i);
                storeAttr.setDatas(sProduct);
                storeAttrs.add(storeAttr);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return storeAttrs;
    }
}
