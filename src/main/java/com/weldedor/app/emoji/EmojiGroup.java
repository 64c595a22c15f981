/*
 * Holds one emoji group's settings and emoji list, read from a JSON config by parse. parse
 * requires every key (name, spannable, columns, count_in_page, size, icon, emoji) and throws
 * JSONException if one is missing or of the wrong type, so a partial config yields no group at
 * all.
 */
package com.weldedor.app.emoji;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmojiGroup {
    /**
     * 表情组
     */
    public String name;
    public boolean spannable;
    /**
     * 列数
     */
    public int columns;
    /**
     * 每页数量
     */
    public int countInPage;
    /**
     * 尺寸
     */
    public int size;

    /**
     * 预览图标
     */
    public String icon;

    /**
     * 表情列表
     */
    public ArrayList<Emojicon> emojicons = new ArrayList<>();

    public EmojiGroup() {
    }

    /**
     * Each "emoji" entry is a two-element array read as [filename, text code], the same layout
     * InputHelper reads from the default config; for example ["a.png", ":a:"] becomes
     * Emojicon("a.png", ":a:").
     */
    public static EmojiGroup parse(String configJson) throws JSONException {
        EmojiGroup emojiGroup = new EmojiGroup();
        JSONObject emojiGroupObj = new JSONObject(configJson);
        emojiGroup.name = emojiGroupObj.getString("name");
        emojiGroup.spannable = emojiGroupObj.getBoolean("spannable");
        emojiGroup.columns = emojiGroupObj.getInt("columns");
        emojiGroup.countInPage = emojiGroupObj.getInt("count_in_page");
        emojiGroup.size = emojiGroupObj.getInt("size");
        emojiGroup.icon = emojiGroupObj.getString("icon");
        JSONArray emojiArr = emojiGroupObj.getJSONArray("emoji");
        for (int j = 0; j < emojiArr.length(); j++) {
            JSONArray emoji = emojiArr.getJSONArray(j);
            Emojicon emojicon = new Emojicon(emoji.getString(0), emoji.getString(1));
            emojiGroup.emojicons.add(emojicon);
        }
        return emojiGroup;
    }
}
