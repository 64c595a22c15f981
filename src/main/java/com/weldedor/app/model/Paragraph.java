/*
 * Represents one piece of rich content as a type tag plus a content string. parse turns a JSON
 * array of type/content objects into paragraphs. toJsonObj writes a single paragraph back as a
 * JSONObject with its content Base64-encoded.
 */
package com.weldedor.app.model;

import android.util.Base64;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 段落实体类 包括文本、图片、语音等
 */
public class Paragraph {
    public Types type = Types.TXT;
    public String content = "";

    /**
     * getValue returns the wire value written by toJsonObj, and getValueZh returns a bracketed
     * display label.
     */
    public enum Types {
        TXT("txt", "[文本]"),
        IMAGE("img", "[图片]"),
        VOICE("voice", "[语音]");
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

    // 将段落信息JSON字符串封装为对象
    public static ArrayList<Paragraph> parse(String json) throws JSONException {
        // Unlike the other parsers, this throws, so one bad element fails the whole list.
        // Unknown types fall to default and keep TXT. Content is stored as received; it is not
        // Base64-decoded.
        ArrayList<Paragraph> paragraphs = new ArrayList<Paragraph>();
        JSONArray arr = new JSONArray(json);

        for (int i = 0; i < arr.length(); i++) {
            Paragraph paragraph = new Paragraph();
            // Each element must be an object that holds both a type key and a content key.
            JSONObject jsonData = arr.getJSONObject(i);
            String type = jsonData.getString("type");
            String content = jsonData.getString("content");
            // The case labels repeat the wire values in Types, so "img" becomes IMAGE and "voice"
            // becomes VOICE.
            switch (type) {
                case "txt":
                    paragraph.type = Paragraph.Types.TXT;
                    break;
                case "img":
                    paragraph.type = Paragraph.Types.IMAGE;
                    break;
                case "voice":
                    paragraph.type = Paragraph.Types.VOICE;
                    break;
                default:
                    break;
            }
            paragraph.content = content;
            paragraphs.add(paragraph);
        }
        return paragraphs;
    }

    /**
     * A JSONException is printed, and the object is returned as built up to that point.
     */
    public JSONObject toJsonObj() {
        JSONObject object = new JSONObject();
        try {
            object.put("type", this.type.getValue());
            // With Base64.DEFAULT the encoded text is broken into lines and ends with a newline,
            // and those line breaks are kept. The bytes come from the platform default charset.
            String encodedContent = new String(Base64.encode(this.content.getBytes(), Base64.DEFAULT));
            object.put("content", encodedContent);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }
}
