/*
 * Turns a paged list response into a ListData that holds the page number, the raw data string and
 * a Result carrying the status and info message. An instance made with new instead of parse keeps
 * validate null until setValidate is called.
 */
package com.weldedor.app.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 列表通用数据实体类
 */
public class ListData {
    private Result validate;
    private int page = 1;
    private String data = "";

    /**
     * Page and data are copied only when status is 1. Any other status leaves page at 1 and data
     * empty, but status and info are still recorded. Malformed text or a missing key gives status
     * 0, a fixed failure message and empty data. Whatever the outcome, validate is set before
     * returning.
     */
    public static ListData parse(String jsonStr) {
        ListData listData = new ListData();
        Result result = new Result();
        try {
            JSONObject jsonData = new JSONObject(jsonStr);
            int status = jsonData.getInt("status");
            if (1 == status) {
                listData.setPage(jsonData.getInt("page"));
                listData.setData(jsonData.getString("data"));
            }
            result.setStatus(status);
            result.setMessage(jsonData.getString("info"));
        }
        catch (JSONException e) {
            result.setStatus(0);
            result.setMessage("数据获取失败!");
            listData.setData("");
            e.printStackTrace();
        }
        listData.setValidate(result);
        return listData;
    }

    /**
     * Never returns null. A null stored through setData is replaced by an empty string the first
     * time it is read.
     */
    public String getData() {
        if (data == null) {
            data = "";
        }
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public Result getValidate() {
        return validate;
    }

    public void setValidate(Result validate) {
        this.validate = validate;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }
}
