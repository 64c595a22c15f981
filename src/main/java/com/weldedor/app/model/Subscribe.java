/*
 * Parses a JSON array of subscription entries into Subscribe objects, handing each element's text
 * to setDatas.
 */
package com.weldedor.app.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Subscribe {
    /**
     * All fields start null and stay null for every key after the first missing one.
     */
    public String id;
    public String avatar;
    public String name;
    public String type;
    public String dataId;

    /**
     * All five keys are required. Errors are printed, not thrown, so callers cannot tell a partial
     * entry from a full one.
     */
    public void setDatas(String jStr){
        try {
            JSONObject jsonSubscribe = new JSONObject(jStr);
            id = jsonSubscribe.getString("id");
            avatar = jsonSubscribe.getString("avatar");
            name = jsonSubscribe.getString("name");
            type = jsonSubscribe.getString("type");
            dataId = jsonSubscribe.getString("data_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Invalid array text yields an empty list, and a bad element still adds a partly filled entry.
     */
    public static ArrayList<Subscribe> parseList(String jStr){
        ArrayList<Subscribe> subscribes = new ArrayList<Subscribe>();
        try {
            JSONArray jRow = new JSONArray(jStr);
            int length = jRow.length();
            for(int i=0; i<length; i++){
                String sProduct = jRow.getString(i);
                Subscribe mSubscribe = new Subscribe();
                mSubscribe.setDatas(sProduct);
                subscribes.add(mSubscribe);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return subscribes;
    }
}
