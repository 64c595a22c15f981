/*
 * Holds one postal address record filled from JSON, either from a single object or from an array.
 * parseList creates a fresh Address for each array element and fills it through setDatas, so list
 * parsing and single-record parsing use the same key mapping. Parse errors are printed and never
 * thrown, so callers cannot tell a partly filled record from a complete one.
 */
package com.weldedor.app.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Address {

    public String id = "0";

    public String name = "";

    public String address = "";
    public String phone = "";
    public String postcode = "";
    /**
     * Read from the integer key is_default, which setDatas reads last, so any earlier parse
     * failure leaves it at 0.
     */
    public int isDefault = 0;

    /**
     * Reads the keys in the order id, name, phone, address, postcode, is_default. A missing or
     * mistyped key throws at that point, and the exception is printed. The fields before it keep
     * their new values and the ones after keep their defaults. For example, if phone is missing,
     * id and name are filled while address and postcode stay empty.
     */
    public void setDatas(String jdata) {
        try {
            JSONObject jo = new JSONObject(jdata);
            this.id = jo.getString("id");
            this.name = jo.getString("name");
            this.phone = jo.getString("phone");
            this.address = jo.getString("address");
            this.postcode = jo.getString("postcode");
            this.isDefault = jo.getInt("is_default");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static ArrayList<Address> parseList(String jstr) {
        ArrayList<Address> list = new ArrayList<Address>();
        try {
            // If jstr is not a JSON array, the exception is printed and an empty list is returned.
            JSONArray ja = new JSONArray(jstr);
            int len = ja.length();
            for (int k = 0; k < len; k++) {
                String jdata = ja.getString(k);
                Address mi = new Address();
                // setDatas catches its own errors, so a malformed element is still added to the
                // list with whatever fields it managed to fill.
                mi.setDatas(jdata);
                list.add(mi);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }
}
