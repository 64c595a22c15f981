/*
 * Holds one form field's key, label, value and an associated class. The constructor sets all of
 * these, while hint keeps its empty default.
 */
package com.weldedor.app.model;

/**
 * 表单字段
 */
public class FormField {

    public String name;
    public String text;
    public String value = "";
    public String hint = "";
    /**
     * Raw Class reference supplied by the caller; it may be null.
     */
    public Class clz;

    public FormField(String name, String text, String value, Class clz) {
        this.name = name;
        this.text = text;
        this.value = value;
        this.clz = clz;
    }
}
