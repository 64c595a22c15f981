/*
 * Describes one form entry: key, label, value, input type and display options, built either by the
 * constructor or from JSON. parse starts from a group with empty name and label and overwrites it
 * with each key that is present, so absent optional keys keep the field defaults. It returns null
 * on any JSON error, but a class name that cannot be loaded only leaves clz null.
 */
package com.weldedor.app.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 表单分组
 */
public class FormGroup {

    public String name;
    public String label;
    public String value = "";
    /**
     * Filled from real_value and kept separate from value, which is what is displayed.
     */
    public String realValue = "";
    public String hint = "";
    /**
     * The input type defaults to "text" when the JSON has no type key.
     */
    public String type = "text";
    public Class clz = null;
    /**
     * Read from the JSON key nonpublic; it is false unless that key is present.
     */
    public boolean nonpublc;
    public boolean editable = true;
    public boolean divider = false;
    public boolean crop = true;
    /**
     * aspectX and aspectY default to 0 and are replaced only by the integer keys aspect_x and
     * aspect_y.
     */
    public int aspectX = 0;
    public int aspectY = 0;

    /**
     * Sets only name and label, leaving every other field at its default.
     */
    public FormGroup(String name, String label) {
        this.name = name;
        this.label = label;
        this.nonpublc = false;
    }

    /**
     * Only name and label are required. Every other key is optional, but if it is present it must
     * have the right type; for example, an editable value that cannot be read as a boolean throws.
     * Any JSONException is printed and makes the method return null.
     */
    public static FormGroup parse(String jdata) {
        FormGroup fg = new FormGroup("", "");
        try {
            JSONObject jo = new JSONObject(jdata);
            fg.name = jo.getString("name");
            fg.label = jo.getString("label");
            if (jo.has("value"))
                fg.value = jo.getString("value");
            if (jo.has("real_value"))
                fg.realValue = jo.getString("real_value");
            if (jo.has("hint"))
                fg.hint = jo.getString("hint");
            if (jo.has("type"))
                fg.type = jo.getString("type");
            if (jo.has("nonpublic"))
                fg.nonpublc = jo.getBoolean("nonpublic");
            if (jo.has("class")) {
                String className = jo.getString("class");
                // Short names get the app package prefix, so "ui.Foo" becomes
                // "com.weldedor.app.ui.Foo".
                if (!className.startsWith("com.weldedor.app.")) {
                    className = "com.weldedor.app." + className;
                }
                try {
                    // A class that cannot be loaded is only printed: clz stays null and the
                    // remaining keys are still parsed.
                    fg.clz = Class.forName(className);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
            if (jo.has("editable"))
                fg.editable = jo.getBoolean("editable");
            if (jo.has("divider"))
                fg.divider = jo.getBoolean("divider");
            if (jo.has("crop"))
                fg.crop = jo.getBoolean("crop");
            if (jo.has("aspect_x"))
                fg.aspectX = jo.getInt("aspect_x");
            if (jo.has("aspect_y"))
                fg.aspectY = jo.getInt("aspect_y");
        } catch (JSONException e) {
            e.printStackTrace();
            fg = null;
        }
        return fg;
    }
}
