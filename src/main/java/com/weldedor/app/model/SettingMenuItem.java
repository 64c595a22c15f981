/*
 * Describes one row of a settings menu: a tag, a label, a kind from SettingTypes, an on flag, an
 * optional divider and info text. The shorter constructors delegate to the five-argument one,
 * using false for divider and "" for info.
 */
package com.weldedor.app.model;

/**
 * 个人设置实体
 */
public class SettingMenuItem {
    public String name;
    public String tag;
    /**
     * No constructor sets this, so every item starts off.
     */
    public boolean on = false;
    public SettingTypes type;
    public boolean divider = false;
    public String info = "";

    public SettingMenuItem(String tag, String name, SettingTypes type) {
        this(tag, name, type, false, "");
    }

    public SettingMenuItem(String tag, String name, SettingTypes type, boolean divider) {
        this(tag, name, type, divider, "");
    }

    public SettingMenuItem(String tag, String name, SettingTypes type, boolean divider, String info) {
        this.tag = tag;
        this.name = name;
        this.type = type;
        this.divider = divider;
        this.info = info;
    }

    public enum SettingTypes {
        INTENT, SWITCH
    }
}
