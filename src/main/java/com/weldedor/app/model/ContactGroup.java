/*
 * Parses one contact group from a JSON object. It returns null when id or name cannot be read,
 * while count is optional and stays 0 when absent.
 */
package com.weldedor.app.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactGroup {

    public String id;
    public String name;
    public int count = 0;
    /**
     * Local flag that parse never sets; it starts false.
     */
    public boolean isCurrent = false;

    /**
     * Any JSONException, including a non-integer count, is printed and turns the result into null
     * rather than a partial group.
     */
    public static ContactGroup parse(String jdata) {
        ContactGroup to = new ContactGroup();
        try {
            JSONObject jobj = new JSONObject(jdata);
            to.id = jobj.getString("id");
            to.name = jobj.getString("name");
            if (jobj.has("count"))
                to.count = jobj.getInt("count");
        } catch (JSONException e) {
            e.printStackTrace();
            to = null;
        }
        return to;
    }
}
