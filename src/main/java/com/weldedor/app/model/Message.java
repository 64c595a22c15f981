/*
 * Represents a chat message and converts it to and from a flat JSON text in which con and ext_attr
 * are Base64-encoded. parse reads an incoming message, decodes those two fields and sets type to
 * "from". toString builds the outgoing form by hand, first filling time if it is still "0". clone
 * gives a shallow copy; every field is a String, enum or boolean, so the copy shares no mutable
 * state.
 */
package com.weldedor.app.model;

import android.util.Base64;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息实体
 */
public class Message implements Cloneable {
    /**
     * Each constant pairs its msgtype wire value with a bracketed label. TXT, HTML and TIP share
     * the label [文本].
     */
    public enum Types {
        TXT("txt", "[文本]"),
        HTML("html", "[文本]"),
        IMAGE("img", "[图片]"),
        FILE("file", "[文件]"),
        VOICE("voice", "[语音]"),
        VIDEO("video", "[视频]"),
        CONTACT("contact", "[名片]"),
        LOCATION("location", "[位置]"),
        STORE("store", "[商户]"),
        HB("hongbao", "[红包]"),
        TIP("tip", "[文本]");
        private String value = "";
        private String valueZh = "[文本]";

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

    public String id = "0";
    public String from = "";
    public String to = "";
    public String group = "0";
    public String content = "";
    /**
     * Separate from msgType. parse sets it to "from" once the earlier required keys have been
     * read; otherwise it stays "text".
     */
    public String type = "text";
    // 消息的类型
    public Message.Types msgType = Message.Types.TXT;
    public String uniqid = "";
    public String time = "0";
    public String status = "1";
    public String extAttr = "";

    /**
     * Not touched by parse, toString or clone, so it keeps whatever the caller sets.
     */
    public boolean showTime = true;// 是否显示时间

    /**
     * Required keys are read in the order from, to, group_id, con, time, uniqid. The first missing
     * one ends parsing, and the message is returned with the fields read so far, never null. Only
     * JSONException is caught, so a con that is not valid Base64 lets the IllegalArgumentException
     * from Base64.decode leave the method.
     */
    public static Message parse(String jsonStr) {
        Message message = new Message();
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            message.from = jsonObject.getString("from");
            message.to = jsonObject.getString("to");
            message.group = jsonObject.getString("group_id");
            String con = jsonObject.getString("con");
            // The decoded bytes become a String in the platform default charset, the same charset
            // that getBytes uses in toString.
            message.content = new String(Base64.decode(con, Base64.DEFAULT));
            message.time = jsonObject.getString("time");
            if (jsonObject.has("msgtype")) {
                String mt = jsonObject.getString("msgtype");
                // An unknown value such as "sticker" falls back to TXT, while "hongbao" matches
                // HB.
                message.msgType = Types.TXT;
                for (Message.Types type : Message.Types.values()) {
                    if (type.getValue().equals(mt)) {
                        message.msgType = type;
                        break;
                    }
                }
            }
            else {
                message.msgType = Message.Types.TXT;
            }
            message.uniqid = jsonObject.getString("uniqid");
            message.type = "from";
            // ext_attr is optional; when it is absent, extAttr keeps its empty default.
            if (jsonObject.has("ext_attr")) {
                String extAttr = jsonObject.getString("ext_attr");
                message.extAttr = new String(Base64.decode(extAttr, Base64.DEFAULT));
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return message;
    }

    @Override
    public String toString() {
        // LinkedHashMap keeps insertion order, so the output keys always appear as to, group_id,
        // from, con, time, msgtype, uniqid, ext_attr.
        LinkedHashMap<String, String> data = new LinkedHashMap<String, String>();
        // Side effect: a time of "0" is replaced by the current epoch milliseconds, and that value
        // stays on the object for later calls.
        if (this.time.equals("0")) {
            this.time = String.valueOf(System.currentTimeMillis());
        }
        data.put("to", this.to);
        data.put("group_id", this.group);
        data.put("from", this.from);
        // Base64.DEFAULT wraps its output into lines, so the newlines are removed to keep con on
        // one line. Decoding with DEFAULT accepts text without them.
        data.put("con", new String(Base64.encode(this.content.getBytes(), Base64.DEFAULT)).replace(
                "\n", ""));
        data.put("time", this.time);
        data.put("msgtype", this.msgType.getValue());
        data.put("uniqid", this.uniqid);
        data.put("ext_attr", this.extAttr);
        StringBuilder builder = new StringBuilder();
        builder.append("{");
        Iterator<Map.Entry<String, String>> it = data.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> m = it.next();
            StringBuilder builder2 = new StringBuilder();
            builder2.append("\"");
            builder2.append(m.getKey());
            builder2.append("\":\"");
            // Each value is written as a quoted string followed by a comma, for example "to":"12",
            // ahead of the next pair.
            builder2.append(m.getValue());
            builder2.append("\",");
            builder.append(builder2.toString());
        }
        String jsonStr = builder.toString();
        // Removes the comma after the last pair and closes the brace. The map always has eight
        // entries, so a trailing comma is always present.
        jsonStr = jsonStr.substring(0, jsonStr.length() - 1) + "}";
        return jsonStr;
    }

    @Override
    public Message clone() {
        Message o = null;
        try {
            // Message implements Cloneable, so Object.clone copies every field and the catch
            // branch is not reached.
            o = (Message) super.clone();
        }
        catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return o;
    }
}
