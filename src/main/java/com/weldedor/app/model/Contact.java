/*
 * Holds one contact, parsed from JSON, and is Serializable so instances can be passed as
 * serialized objects. parse either builds a whole Contact or returns null. parseList keeps only
 * the non-null results. Optional keys fall back to field defaults, while groupId and selected are
 * never read from JSON.
 */
package com.weldedor.app.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 联系人实体类
 */
public class Contact implements Serializable {

    /**
     * Three contact kinds; parse does not assign one.
     */
    public enum Type {
        GROUP, MEMBER, SERVICE
    }

    public String nickname;
    public String avatar;
    public String memberId = "0";
    public String contactId;
    public String phone = "";
    public String initial = "";
    public String description = "";
    /**
     * Defaults to "1" when the status key is absent.
     */
    public String status = "1";
    public boolean selected = false;
    /**
     * parse never reads this field, so it keeps "0" unless other code assigns it.
     */
    public String groupId = "0";
    public String serviceId = "0";

    /**
     * Requires contact_id, avatar and nickname. phone, initial, description, status, member_id and
     * service_id are optional, and each keeps its default when absent. Any JSONException,
     * including a failure on a required key, is printed and makes the method return null instead
     * of a partial contact.
     */
    public static Contact parse(String jdata) {
        Contact con = new Contact();
        try {
            JSONObject jobj = new JSONObject(jdata);
            con.contactId = jobj.getString("contact_id");
            if (jobj.has("member_id"))
                con.memberId = jobj.getString("member_id");
            con.avatar = jobj.getString("avatar");
            con.nickname = jobj.getString("nickname");
            if (jobj.has("phone"))
                con.phone = jobj.getString("phone");
            if (jobj.has("initial"))
                con.initial = jobj.getString("initial");
            if (jobj.has("description"))
                con.description = jobj.getString("description");
            if (jobj.has("status"))
                con.status = jobj.getString("status");
            if (jobj.has("service_id"))
                con.serviceId = jobj.getString("service_id");
        } catch (JSONException e) {
            e.printStackTrace();
            con = null;
        }
        return con;
    }

    public static ArrayList<Contact> parseList(String jstr) {
        ArrayList<Contact> cons = new ArrayList<Contact>();
        try {
            // If jstr is not an array, an empty list is returned. Rejected elements are dropped;
            // for example, 4 elements where one lacks nickname give 3 contacts.
            JSONArray jarr = new JSONArray(jstr);
            for (int i = 0; i < jarr.length(); i++) {
                String jdata = jarr.getString(i);
                Contact con = parse(jdata);
                if (con != null)
                    cons.add(con);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return cons;
    }
}
