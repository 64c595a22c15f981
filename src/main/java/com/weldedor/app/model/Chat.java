/*
 * Holds one chat conversation entry and has no parsing of its own. Types pairs each conversation
 * category with a lowercase string value and a Chinese display label.
 */
package com.weldedor.app.model;

import org.json.JSONObject;

public class Chat {

    /**
     * Each of the four constants stores a lowercase value and a display label, returned by
     * getValue and getValueZh.
     */
    public enum Types {
        FRIEND("friend", "好友"),
        GROUP("group", "群组"),
        STRANGER("stranger", "打招呼"),
        SERVICE("service", "服务号");

        private String value;
        private String valueZh;

        private Types(String value, String valueZh) {
            this.value = value;
            this.valueZh = valueZh;
        }

        public String getValue() {
            return value;
        }

        public String getValueZh() {
            return valueZh;
        }
    }

    public String id;
    public String uid;
    public String name;
    public String avatar;
    public String lastMsg;
    public String unread;
    public String time;
    /**
     * Starts at 1 when nothing assigns it.
     */
    public int weight = 1;
    public int attention;
    /**
     * Left null unless assigned, because there is no default object.
     */
    public JSONObject extra;
}
